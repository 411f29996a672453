/*
 * Entity for the user table that adds a first and last name to the shared base fields. Both names
 * may be missing, both in the table and in XML.
 */
package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The person whose records these are.
 */
@DatabaseTable(tableName = "user")
@Root(name = "user")
public class User extends BaseEntity {

	private static final long serialVersionUID = -2745181209440213453L;

	@DatabaseField
	@Element(required = false)
	private String firstName;

	@DatabaseField
	@Element(required = false)
	private String lastName;

	public User() {
	}

	/**
	 * Sets only the uuid; both names stay null until they are set.
	 */
	public User(final String uuid) {
		this.setUuid(uuid);
	}

	public final String getFirstName() {
		return firstName;
	}

	public final void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public final String getLastName() {
		return lastName;
	}

	public final void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	/**
	 * First and last name with a space between, leaving out a missing one.
	 */
	public final String getFullName() {
		StringBuilder name = new StringBuilder();
		if (firstName != null) {
			name.append(firstName);
		}
		if (lastName != null) {
			// The space is added only after a written first name. First name Ann with last name
			// Lee gives Ann Lee, a last name alone gives Lee, and no names give an empty string.
			if (name.length() > 0) {
				name.append(' ');
			}
			name.append(lastName);
		}
		return name.toString();
	}
}
