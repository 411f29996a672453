package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "reminder")
@Root(name = "Reminder")
public class Reminder extends BaseEntity {

	private static final long serialVersionUID = 6502214154970105954L;

	@DatabaseField(foreign = true)
	@Element(required = false)
	private TreatmentPlan treatmentPlan;

	/**
	 * List of classificators.
	 */
	@ElementList(entry = "tag", name = "tags")
	private List<Term> tags;

	/**
	 * The notify element is required when reading. A new reminder defaults to 0 minutes before the
	 * event.
	 */
	@DatabaseField
	@Element
	private Long notify = 0L;

	@DatabaseField
	@Element(required = false)
	private Integer level = 0;

	public final TreatmentPlan getTreatmentPlan() {
		return treatmentPlan;
	}

	public final void setTreatmentPlan(final TreatmentPlan treatmentPlan) {
		this.treatmentPlan = treatmentPlan;
	}

	/**
	 * @return the tags
	 */
	public final List<Term> getTags() {
		return tags;
	}

	/**
	 * @param tags the tags to set
	 */
	public final void setTags(final List<Term> tags) {
		this.tags = tags;
	}

	/**
	 * Return the minutes of the reminder before client event.
	 * @return the notify
	 */
	public final Long getNotify() {
		return notify;
	}

	/**
	 * set the minutes of the reminder before client event.
	 * @param before the notify to set
	 */
	public final void setNotify(final Long before) {
		this.notify = before;
	}
	
	/**
	 * @return the level
	 */
	public final Integer getLevel() {
		return level;
	}

	/**
	 * @param level the level to set
	 */
	public final void setLevel(final Integer level) {
		this.level = level;
	}
}
