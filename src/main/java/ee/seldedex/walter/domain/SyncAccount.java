/*
 * Stores an account the user can sync with in the "sync_account" table: the name, password,
 * account type, profile id and name, and the time of the last sync. It has no XML annotations, so
 * it never goes through the SOAP serializer. AccountType pairs each constant with a string
 * identifier.
 */
package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * Account that user can sync with.
 */
@DatabaseTable(tableName = "sync_account")
public class SyncAccount implements Serializable {

	private static final long serialVersionUID = -8167930351399925623L;

	/**
	 * Database-generated key; null until the account is first saved.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;
	
	@DatabaseField
	private String accountName;

	@DatabaseField
	private String password;

	@DatabaseField
	private AccountType type;
	
	@DatabaseField
	private String profileId;
	
	@DatabaseField
	private String profileName;
	
	/**
	 * Null until set, for example on an account that has never been synced.
	 */
	@DatabaseField
	private Date lastSyncTime;
	
	public SyncAccount() {
		
	}
	
	/**
	 * Leaves the password, profile fields and lastSyncTime null for a later set.
	 */
	public SyncAccount(final String accountName, final AccountType type) {
		this.accountName = accountName;
		this.type = type;
	}

	public final Integer getId() {
		return id;
	}

	public final void setId(final Integer id) {
		this.id = id;
	}

	public final String getAccountName() {
		return accountName;
	}

	public final void setAccountName(final String accountName) {
		this.accountName = accountName;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(final String password) {
		this.password = password;
	}

	public final AccountType getType() {
		return type;
	}

	public final void setType(final AccountType type) {
		this.type = type;
	}

	public final String getProfileId() {
		return profileId;
	}

	public final void setProfileId(final String profileId) {
		this.profileId = profileId;
	}

	public final String getProfileName() {
		return profileName;
	}

	public final void setProfileName(final String profileName) {
		this.profileName = profileName;
	}

	public final Date getLastSyncTime() {
		return lastSyncTime;
	}

	public final void setLastSyncTime(final Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	/**
	 * Each constant carries a string that getName returns. This differs from the built-in name():
	 * WALTER_LIVE.name() gives "WALTER_LIVE", while getName() gives the string passed to the
	 * constructor.
	 */
	public static enum AccountType {
		GOOGLE("com.google.health"),
		H9("com.google.h9"),
		WALTER_TEST("ee.seldedex.walter.test"),
		WALTER_DEMO("ee.seldedex.walter.demo"),
		WALTER_LIVE("ee.seldedex.walter.live"),
		;
		private String name;
		
		private AccountType(final String name) {
			this.name = name;
		}
		
		public final String getName() {
			return this.name;
		}
	}
}
