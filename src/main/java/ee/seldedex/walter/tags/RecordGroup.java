package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Term;

/**
 * Class describing system defined record groups.
 * 
 */
public class RecordGroup extends Term {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -1545355965234732066L;

    /**
     * The parent record group.
     */
    private RecordGroup parent;

    /**
     * Record group order.
     */
    private String orderStr;
    
    /**
     * Default constructor.
     */
    public RecordGroup() {
    }
    
    /**
     * Constructor with all fields.
     * 
     * @param theUuid uuid.
     * @param theName name.
     * @param theOrderStr order.
     */
    public RecordGroup(final String theUuid, final String theName, final String theOrderStr) {
        setUuid(theUuid);
        setName(theName);
        // The order is kept as a string, and RecordGroupComparator parses it as an integer. For
        // example "10" sorts after "9".
        this.orderStr = theOrderStr;
    }
    
    /**
     * Retrieves the parent record group.
     * 
     * @return the parent record group.
     */
    protected final RecordGroup getParent() {
        // These accessors are protected, so outside this package only subclasses can read or
        // change the parent.
        return parent;
    }

    /**
     * Sets the parent record group.
     * 
     * @param theParent
     *            the parent record group.
     */
    protected final void setParent(final RecordGroup theParent) {
        this.parent = theParent;
    }

    /**
     * Sets the order.
     * @param theOrderStr order to set.
     */
    public void setOrderStr(final String theOrderStr) {
        this.orderStr = theOrderStr;
    }

    /**
     * Gets the order.
     * @return order.
     */
    public String getOrderStr() {
        return orderStr;
    }
}
