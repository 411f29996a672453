/*
 * Maps a TreatmentPlanTemplate XML document to expected records and reminders through Simple XML
 * annotations.
 */
package ee.seldedex.walter.android.template;

import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.Reminder;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * With strict=false, unknown elements and attributes in the XML are ignored instead of failing the
 * parse.
 */
@Root(name = "TreatmentPlanTemplate", strict=false)
public class TreatmentPlanTemplate {

	/**
	 * required=false lets the element be absent, and this list then stays null, so callers must
	 * check for null.
	 */
	@ElementList(name="ExpectedRecords", entry="ExpectedRecord", required = false)
	private List<ExpectedRecord> expectedRecords;

	@ElementList(name="Reminders", entry="Reminder", required = false)
	private List<Reminder> reminders;

	public List<ExpectedRecord> getExpectedRecords() {
		return expectedRecords;
	}

	public void setExpectedRecords(List<ExpectedRecord> expectedRecords) {
		this.expectedRecords = expectedRecords;
	}

	public List<Reminder> getReminders() {
		return reminders;
	}

	public void setReminders(List<Reminder> reminders) {
		this.reminders = reminders;
	}
}
