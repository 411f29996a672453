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

/**
 * Expected values for the verification during fill in.
 */
@DatabaseTable(tableName = "expected_record")
@Root(name = "ExpectedRecord", strict = false)
public class ExpectedRecord extends BaseEntity {

	private static final long serialVersionUID = -4953468453182184409L;

	/**
	 * The treatmentPlan element is required, so reading an ExpectedRecord without it fails even
	 * though strict is false.
	 */
	@DatabaseField(foreign = true)
	@Element
	private TreatmentPlan treatmentPlan;

	/**
	 * There is no DatabaseField on this list, so constraints are sent only through XML and are not
	 * stored in this table.
	 */
	@ElementList(entry = "constraint", name = "constraints", required = false)
	private List<ExpectedResult> constraints;

	@DatabaseField
	@Element
	@Convert(ISODateConverter.class)
	private Date recordTime;

	/**
	 * This column is named order, which is an SQL keyword.
	 */
	@DatabaseField
	@Element(required = false)
	private Integer order;

	@DatabaseField
	@Element(required = false)
	private String recurrence;

	@DatabaseField
	@Element(required = false)
	@Convert(ISODateConverter.class)
	private Date startTime;

	@DatabaseField
	@Element(required = false)
	@Convert(ISODateConverter.class)
	private Date endTime;

	/**
	 * Reminders are neither stored in this table nor serialized to XML.
	 */
	private List<Reminder> reminders;

	public ExpectedRecord() {
	}

	public ExpectedRecord(final String uuid) {
		this.setUuid(uuid);
	}

	/**
	 * Return the parent treatment plan.
	 */
	public final TreatmentPlan getTreatmentPlan() {
		return treatmentPlan;
	}

	public final void setTreatmentPlan(final TreatmentPlan treatmentPlan) {
		this.treatmentPlan = treatmentPlan;
	}

	public final void setConstraints(final List<ExpectedResult> constraints) {
		this.constraints = constraints;
	}

	public final List<ExpectedResult> getConstraints() {
		return this.constraints;
	}

	public final Date getRecordTime() {
		return recordTime;
	}

	public final void setRecordTime(final Date recordTime) {
		this.recordTime = recordTime;
	}

	public final Integer getOrder() {
		return order;
	}

	public final void setOrder(final Integer order) {
		this.order = order;
	}

	/**
	 * Return recurrence.
	 * @return String
	 */
	public final String getRecurrence() {
		return recurrence;
	}

	/**
	 * Set the recurrence.
	 * @param recurrence String
	 */
	public final void setRecurrence(final String recurrence) {
		this.recurrence = recurrence;
	}

	/**
	 * Return start time.
	 * @return Date
	 */
	public final Date getStartTime() {
		return startTime;
	}

	/**
	 * Set the start time.
	 * @param startTime Date
	 */
	public final void setStartTime(final Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * Return end time.
	 * @return Date
	 */
	public final Date getEndTime() {
		return endTime;
	}

	/**
	 * Set the endTime.
	 * @param endTime Date
	 */
	public final void setEndTime(final Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the reminders
	 */
	public final List<Reminder> getReminders() {
		return reminders;
	}

	/**
	 * @param reminders the reminders to set
	 */
	public final void setReminders(final List<Reminder> reminders) {
		this.reminders = reminders;
	}
}
