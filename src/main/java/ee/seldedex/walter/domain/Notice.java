/*
 * Carries a message text written by a user, identified by uuid and full name, together with the
 * records it concerns. The three string fields are required XML elements stored as columns. The
 * records list is XML-only, since it has no database annotation.
 */
package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "notice")
@Root(name = "Notice")
public class Notice extends BaseEntity {

	private static final long serialVersionUID = 7142182636775156199L;

	@DatabaseField
	@Element
	private String userUuid;

	@DatabaseField
	@Element
	private String userFullName;

	@DatabaseField
	@Element
	private String text;

	/**
	 * Required by default in Simple XML, so Notice XML without a <records> element fails to
	 * deserialize.
	 */
	@ElementList(entry = "record", name = "records")
	private List<Record> records;

	public Notice() {
	}

	/**
	 * Sets the uuid through the inherited setter before any other field is filled.
	 */
	public Notice(final String uuid) {
		this.setUuid(uuid);
	}

	public final void setText(final String text) {
		this.text = text;
	}

	public final String getText() {
		return text;
	}

	public final void setRecords(final List<Record> records) {
		this.records = records;
	}

	public final List<Record> getRecords() {
		return this.records;
	}

	public final String getUserUuid() {
		return userUuid;
	}

	public final void setUserUuid(final String userUuid) {
		this.userUuid = userUuid;
	}

	/**
	 * @return the userFullName
	 */
	public final String getUserFullName() {
		return userFullName;
	}

	/**
	 * @param userFullName the userFullName to set
	 */
	public final void setUserFullName(final String userFullName) {
		this.userFullName = userFullName;
	}
}
