package ee.seldedex.walter.domain.interim;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.Term;

/**
 * Class is used by ORM. This is used to combine reminder and term objects.
 * 
 */
@DatabaseTable(tableName = "reminder_term")
public class ReminderTerm {

    /**
     * Primary key for data persistence.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Term to link.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Term term;

    /**
     * Reminder to link.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Reminder reminder;

    /**
     * Default Constructor.
     */
    public ReminderTerm() {
    }

    /**
     * Constructor. Links the reminder to the term.
     * 
     * @param reminder
     *            .
     * @param term
     *            .
     */
    public ReminderTerm(final Reminder reminder, final Term term) {
        // Both foreign columns are declared not null, so a null reminder or term fails only when
        // the row is saved.
        this.term = term;
        this.reminder = reminder;
    }

    /**
     * Gets the primary key for data persistence.
     * 
     * @return primary key.
     */
    public final Integer getId() {
        return id;
    }

    /**
     * Sets the primary key for data persistence.
     * 
     * @param theId
     *            primary key.
     */
    public final void setId(final Integer theId) {
        this.id = theId;
    }

    /**
     * Gets term.
     * 
     * @return term.
     */
    public final Term getTerm() {
        return term;
    }

    /**
     * Sets term.
     * 
     * @param theTerm
     *            .
     */
    public final void setTerm(final Term theTerm) {
        this.term = theTerm;
    }

    /**
     * Gets reminder.
     * 
     * @return reminder.
     */
    public final Reminder getReminder() {
        return reminder;
    }

    /**
     * Sets reminder.
     * 
     * @param theReminder
     *            .
     */
    public final void setReminder(final Reminder theReminder) {
        this.reminder = theReminder;
    }

}
