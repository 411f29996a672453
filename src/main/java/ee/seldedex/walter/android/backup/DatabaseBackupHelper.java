/*
 * Backs up and restores the current user's row, that user's preference row and all sync accounts
 * as Java-serialized blobs under three entity keys. performBackup reads the user id from the
 * default shared preferences, loads the rows through a DatabaseHelper from HelperManager and
 * releases it, then writes each non-null object as one entity. restoreEntity runs once per entity,
 * deserializes by key and replaces the matching row by deleting and then creating it. Neither
 * method records state, so writeNewStateDescription does nothing.
 */
package ee.seldedex.walter.android.backup;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.dao.SyncAccountDao;
import ee.seldedex.walter.android.dao.UserDao;
import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.domain.UserPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

import roboguice.util.Ln;

public class DatabaseBackupHelper implements BackupHelper {

	/**
	 * These keys link backup to restore, so a key renamed here is no longer recognized when
	 * restoring data saved under the old name.
	 */
	private static final String BACKUP_KEY_USER_INFO = "user_info";
	private static final String BACKUP_KEY_USER_PREFS = "user_prefs";
	private static final String BACKUP_KEY_ACCOUNTS = "accounts";
	private Context context;
	private SharedPreferences prefs;
	
	public DatabaseBackupHelper(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
		String userId = prefs.getString("user_id", null);
		// Without a stored user id nothing is written, not even the accounts.
		if(TextUtils.isEmpty(userId))
			return;
		
		User user = null;
		UserPreference userPrefs = null;
		ArrayList<SyncAccount> accounts = null;
		// Each getHelper call is paired with HelperManager.release in a finally block, so the
		// helper is released even when a query throws.
		DatabaseHelper helper = HelperManager.getHelper(context);
		try {
			user = helper.getUserDao().queryForId(userId);
			
			UserPreferenceDao userPrefsDao = helper.getUserPreferenceDao();
			QueryBuilder<UserPreference, String> prefsBuilder = userPrefsDao.queryBuilder();
			prefsBuilder.where().eq("user_id", userId);
			// Only the first preference row for the user is backed up, and the result is null if
			// there is none.
			userPrefs = userPrefsDao.queryForFirst(prefsBuilder.prepare());
			
			// If an earlier query throws, the later variables stay null and are skipped. If only
			// queryForAll throws, the empty list is still backed up.
			accounts = new ArrayList<SyncAccount>();
			accounts.addAll(helper.getSyncAccountDao().queryForAll());
		} catch (SQLException e) {
			Ln.e(e, "Could not get user data.");
		} finally {
			HelperManager.release();
		}
		
		try {
			if(user != null) {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				ObjectOutputStream oOut = new ObjectOutputStream(bOut);
				oOut.writeObject(user);
				// The flush pushes buffered serialization bytes into bOut before toByteArray reads
				// it.
				oOut.flush();
				write(data, BACKUP_KEY_USER_INFO, bOut);
			}
			
			if(userPrefs != null) {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				ObjectOutputStream oOut = new ObjectOutputStream(bOut);
				oOut.writeObject(userPrefs);
				oOut.flush();
				write(data, BACKUP_KEY_USER_PREFS, bOut);
			}
			
			if(accounts != null) {
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				ObjectOutputStream oOut = new ObjectOutputStream(bOut);
				oOut.writeObject(accounts);
				oOut.flush();
				write(data, BACKUP_KEY_ACCOUNTS, bOut);
			}
		} catch (IOException e) {
			Ln.e(e, "Could not backup data");
		}

	}
	
	private void write(BackupDataOutput data, String key, ByteArrayOutputStream bOut) throws IOException {
		byte[] buf = bOut.toByteArray();
		// The header's length must equal the number of bytes then written, so both come from the
		// same array.
		data.writeEntityHeader(key, buf.length);
		data.writeEntityData(buf, buf.length);
	}

	@Override
	public void restoreEntity(BackupDataInputStream data) {
		// Each call carries one entity, so at most one of these three variables is set. An unknown
		// key leaves all of them null, and the helper is only fetched and released.
		User user = null;
		UserPreference userPrefs = null;
		ArrayList<SyncAccount> accounts = null;
		try {
			if(BACKUP_KEY_USER_INFO.equals(data.getKey())) {
				ObjectInputStream in = new ObjectInputStream(data);
				user = (User) in.readObject();
			} else if (BACKUP_KEY_USER_PREFS.equals(data.getKey())) {
				ObjectInputStream in = new ObjectInputStream(data);
				userPrefs = (UserPreference) in.readObject();
			} else if(BACKUP_KEY_ACCOUNTS.equals(data.getKey())) {
				ObjectInputStream in = new ObjectInputStream(data);
				accounts = (ArrayList<SyncAccount>) in.readObject();
			}
		} catch (ClassNotFoundException e) {
			Ln.e(e);
		} catch (IOException e) {
			Ln.e(e, "Could not restore data! key = " + data.getKey());
		}
		
		DatabaseHelper helper = HelperManager.getHelper(context);
		try {
			if(user != null) {
				UserDao dao = helper.getUserDao();
				// Deleting first turns create into a replace of any existing row for the same
				// object.
				dao.delete(user);
				dao.create(user);
			}
			
			if(userPrefs != null) {
				UserPreferenceDao dao = helper.getUserPreferenceDao();
				dao.delete(userPrefs);
				dao.create(userPrefs);
			}
			
			if(accounts != null) {
				SyncAccountDao dao = helper.getSyncAccountDao();
				for(SyncAccount a : accounts) {
					// For these three account types the last sync time is cleared before saving,
					// while other types keep the restored value.
					if(SyncAccount.AccountType.WALTER_TEST.equals(a.getType()) ||
							SyncAccount.AccountType.WALTER_DEMO.equals(a.getType()) ||
							SyncAccount.AccountType.WALTER_LIVE.equals(a.getType()))
						a.setLastSyncTime(null);
					// Only accounts present in the backup are replaced, and other rows in the
					// table stay.
					dao.delete(a);
					dao.create(a);
				}
			}
		} catch (SQLException e) {
			Ln.e(e, "Could not get user data.");
		} finally {
			HelperManager.release();
		}
	}

	@Override
	public void writeNewStateDescription(ParcelFileDescriptor newState) {
		
	}

}
