/*
 * Pairs one reminder rule with one concrete occurrence of an expected record, so the reminder
 * service can order and fire notifications by the moment each should go off. The notify time is
 * derived from the two fields on demand, so it always reflects their current values.
 */
package ee.seldedex.walter.android.remind;

import ee.seldedex.walter.domain.Reminder;

import java.util.Date;

/**
 * Natural ordering is by notify time, while equality and hashing use both fields; two different
 * instances with the same notify time therefore compare as 0 but are not equal.
 */
public class ReminderInstance implements Comparable<ReminderInstance> {

    private Reminder reminder;

    private ExpRecordInstance expRecordInstance;

    public ReminderInstance(Reminder reminder, ExpRecordInstance expRecordInstance) {
        this.reminder = reminder;
        this.expRecordInstance = expRecordInstance;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public void setReminder(Reminder reminder) {
        this.reminder = reminder;
    }

    public ExpRecordInstance getExpRecordInstance() {
        return expRecordInstance;
    }

    public void setExpRecordInstance(ExpRecordInstance expRecordInstance) {
        this.expRecordInstance = expRecordInstance;
    }

    /**
     * Adds the reminder's notify value, in milliseconds, to the occurrence time; for example, an
     * occurrence at 10:00 and a notify value of -900000 give 09:45. Both fields must be non-null
     * when this is called.
     */
    public Date calculateNotifyTime() {
        return new Date(expRecordInstance.getRecordTime().getTime() + reminder.getNotify());
    }

    @Override
    public int compareTo(ReminderInstance o) {
        // Recomputes both notify times on every comparison, so sorting costs two date calculations
        // per compare.
        return this.calculateNotifyTime().compareTo(o.calculateNotifyTime());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the standard 31-multiplier scheme over both fields, with null counting as 0,
        // matching the field-by-field checks in equals.
        result = prime * result + ((expRecordInstance == null) ? 0 : expRecordInstance.hashCode());
        result = prime * result + ((reminder == null) ? 0 : reminder.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a
        // ReminderInstance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReminderInstance other = (ReminderInstance) obj;
        if (expRecordInstance == null) {
            if (other.expRecordInstance != null) {
                return false;
            }
        } else if (!expRecordInstance.equals(other.expRecordInstance)) {
            return false;
        }
        if (reminder == null) {
            if (other.reminder != null) {
                return false;
            }
        } else if (!reminder.equals(other.reminder)) {
            return false;
        }
        return true;
    }

}
