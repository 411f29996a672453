/*
 * Holds one filled-in record: a list of values, an alarm flag, remarks, a timestamp and the user
 * who completed it. It is stored in the "record" table and read from "Record" XML, where every
 * element is optional. The values list exists only in XML, and the notices list exists in neither
 * form.
 */
package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ee.seldedex.walter.domain.xml.ISODateConverter;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@DatabaseTable(tableName = "record")
@Root(name = "Record")
public class Record extends BaseEntity {
	private static final long serialVersionUID = 4787139195122610968L;

	/**
	 * Optional, so a Record without <values> deserializes with a null list rather than an empty
	 * one.
	 */
	@ElementList(entry = "value", name = "values", required = false)
	private List<RecordValue> values;

	/**
	 * Kept as a nullable Boolean so that it can be absent in XML; the column defaults to 0.
	 */
	@DatabaseField(defaultValue = "0")
	@Element(required = false)
	private Boolean alarm;

	@DatabaseField
	@Element(required = false)
	private String remarks;

	@DatabaseField
	@Element(required = false)
	@Convert(ISODateConverter.class)
	private Date timestamp;

	@DatabaseField(foreign = true)
	@Element(required = false)
	private User user;

	/**
	 * transient and unannotated, so Java serialization, the database and XML all skip it; it must
	 * be set in code.
	 */
	private transient List<Notice> notices;

	public Record() {
	}

	public Record(final String uuid) {
		this.setUuid(uuid);
	}

	/**
	 * User who complete the record.
	 */
	public final User getUser() {
		return user;
	}

	/**
	 * User who complete the record.
	 */
	public final void setUser(final User user) {
		this.user = user;
	}

	public final List<RecordValue> getValues() {
		return this.values;
	}

	public final void setValues(final List<RecordValue> values) {
		this.values = values;
	}

	/**
	 * Folds a null alarm into false, so callers always get a primitive without unboxing errors.
	 */
	public final boolean getAlarm() {
		return this.alarm != null && this.alarm;
	}

	public final void setAlarm(final boolean alarm) {
		this.alarm = alarm;
	}

	public final String getRemarks() {
		return remarks;
	}

	public final void setRemarks(final String remarks) {
		this.remarks = remarks;
	}

	public final List<Notice> getNotices() {
		return notices;
	}

	public final void setNotices(final List<Notice> notices) {
		this.notices = notices;
	}

	/**
	 * @return the timestamp
	 */
	public final Date getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public final void setTimestamp(final Date timestamp) {
		this.timestamp = timestamp;
	}
}
