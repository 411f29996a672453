package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ee.seldedex.walter.domain.utils.Tables;
import ee.seldedex.walter.domain.xml.ISODateConverter;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * This class represents user's treatment plan.
 * 
 */
@DatabaseTable(tableName = Tables.TREATMENT_PLAN)
@Root(name = "TreatmentPlan", strict = false)
public class TreatmentPlan extends BaseEntity {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -1497603945180674085L;

    /**
     * User to whom this plan is created for.
     */
    @DatabaseField(foreign = true)
    @Element(required = false)
    private User user;

    /**
     * Human readable name of plan.
     */
    @DatabaseField
    @Element(required = false)
    private String name;

    /**
     * Start time of treatment.
     */
    @DatabaseField
    @Element(required = false)
    @Convert(ISODateConverter.class)
    private Date starttime;

    /**
     * End time of treatment.
     */
    @DatabaseField
    @Element(required = false)
    @Convert(ISODateConverter.class)
    private Date endtime;

    /**
     * The records that are expected to be entered.
     */
    private List<ExpectedRecord> expectedRecords;

    /**
     * Whether the plan is locked.
     */
    @DatabaseField
    private boolean locked;

    /**
     * Default constructor for ORMLite.
     */
    public TreatmentPlan() {

    }

    /**
     * Constructor uuid.
     * 
     * @param theUuid
     *            to set.
     */
    public TreatmentPlan(final String theUuid) {
        // The uuid is set through the inherited setter, so the remaining fields stay null or false
        // until they are set.
        setUuid(theUuid);
    }

    /**
     * Gets the user to whom this plan is created for.
     * 
     * @return the user to whom this plan is created for.
     */
    public final User getUser() {
        return user;
    }

    /**
     * Sets the user to whom this plan is created for.
     * 
     * @param theUser
     *            the user to whom this plan is created for.
     */
    public final void setUser(final User theUser) {
        this.user = theUser;
    }

    /**
     * Gets the human readable name of plan.
     * 
     * @return the human readable name of plan.
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the human readable name of plan.
     * 
     * @param theName
     *            the human readable name of plan.
     */
    public final void setName(final String theName) {
        this.name = theName;
    }

    /**
     * Gets the start time of treatment.
     * 
     * @return the start time of treatment.
     */
    public final Date getStarttime() {
        return starttime;
    }

    /**
     * Sets the start time of treatment.
     * 
     * @param theStarttime
     *            the start time of treatment.
     */
    public final void setStarttime(final Date theStarttime) {
        this.starttime = theStarttime;
    }

    /**
     * Gets the end time of treatment.
     * 
     * @return the end time of treatment.
     */
    public final Date getEndtime() {
        return endtime;
    }

    /**
     * Sets the end time of treatment.
     * 
     * @param theEndtime
     *            the end time of treatment.
     */
    public final void setEndtime(final Date theEndtime) {
        this.endtime = theEndtime;
    }

    /**
     * Retrieves the list of the records that are expected to be entered.
     * 
     * @return the list of the records that are expected to be entered.
     */
    public final List<ExpectedRecord> getExpectedRecords() {
        // This list carries no database or XML annotation, so it is neither stored with the plan
        // nor written to XML and stays null until it is set.
        return expectedRecords;
    }

    /**
     * Sets the list of the records that are expected to be entered.
     * 
     * @param theExpectedRecords
     *            the list of the records that are expected to be entered.
     */
    public final void setExpectedRecords(final List<ExpectedRecord> theExpectedRecords) {
        this.expectedRecords = theExpectedRecords;
    }

    /**
     * Sets the plan locked or unlocked.
     * 
     * @param theLocked
     *            true to lock the plan.
     */
    public final void setLocked(final boolean theLocked) {
        // The locked flag has a database field but no XML element, so it is not written out with
        // the plan.
        this.locked = theLocked;
    }

    /**
     * Gets the current status whether treatment plan is locked or  not.
     * 
     * @return true, if plan is locked.
     */
    public final boolean isLocked() {
        return locked;
    }
}
