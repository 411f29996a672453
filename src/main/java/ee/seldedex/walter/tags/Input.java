package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Term;

import java.util.ArrayList;
import java.util.List;

/**
 * Input that designates some measure input for user.
 * 
 */
public class Input extends Term {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 729530045184229703L;

    /**
     * The type of the input element.
     */
    private InputType inputtype = InputType.TEXT;

    /**
     * Whether or not the filling for this record is necessary.
     */
    private boolean required = true;

    /**
     * The min length.
     */
    private Integer min;

    /**
     * The max length.
     */
    private Integer max;

    /**
     * List of units valid for this input.
     */
    private List<Unit> units;

    /**
     * Unit group of this input.
     */
    private UnitGroup unitGroup;

    /**
     * Id for sorting for interface.
     */
    private Long orderStr;

    /**
     * The default metric system unit for unit input.
     */
    private String defaultMetricUnit;
    
    /**
     * The default imperial system unit for unit input.
     */
    private String defaultImperialUnit;

    /**
     * Default constructor.
     */
    public Input() {
    }
    
    /**
     * Constructor.
     * 
     * @param theUuid
     *            unique identifier.
     * @param theName
     *            character.
     * @param theInputType
     *            type.
     */
    public Input(final String theUuid, 
            final String theName, 
            final InputType theInputType) {
        setUuid(theUuid);
        setName(theName);
        this.setInputtype(theInputType);
    }

    /**
     * Constructor including default units.
     * 
     * @param theUuid
     *            unique identifier.
     * @param theName
     *            character.
     * @param min
     *            the min.
     * @param max
     *            the max.
     * @param theInputType
     *            the inputType.
     * @param metric default metric unit for this input.
     * @param imperial default imperial unit for this input.
     */
    public Input(final String theUuid,
            final String theName, 
            final Integer min, 
            final Integer max,
            final InputType theInputType,
            final String metric,
            final String imperial) {
        this.setUuid(theUuid);
        this.setName(theName);
        // Unlike the three-argument constructor, this one sets the input type field directly, and
        // required keeps its default of true.
        this.min = min;
        this.max = max;
        this.defaultMetricUnit = metric;
        this.defaultImperialUnit = imperial;
        this.inputtype = theInputType;
    }

    /**
     * Gets the min length.
     * 
     * @return min the min.
     */
    public final Integer getMin() {
        return min;
    }

    /**
     * Sets the min length.
     * 
     * @param theMin
     *            the min to set.
     */
    public final void setMin(final Integer theMin) {
        this.min = theMin;
    }

    /**
     * Gets the max length.
     * 
     * @return max the max.
     */
    public final Integer getMax() {
        return max;
    }

    /**
     * Sets the max length.
     * 
     * @param theMax
     *            the max to set.
     */
    public final void setMax(final Integer theMax) {
        this.max = theMax;
    }

    /**
     * Gets the type of the input element.
     * 
     * @return the inputType.
     */
    public final InputType getInputtype() {
        return inputtype;
    }

    /**
     * Sets the type of the input element.
     * 
     * @param theInputType
     *            the inputType to set.
     */
    public final void setInputtype(final InputType theInputType) {
        this.inputtype = theInputType;
    }

    /**
     * Gets a status, whether or not the filling for this record is necessary.
     * 
     * @return the required whether or not the filling for this record is
     *         necessary.
     */
    public final boolean isRequired() {
        return required;
    }

    /**
     * Sets the required filling status for this record.
     * 
     * @param theRequired
     *             true when mandatory, false otherwise.
     */
    public final void setRequired(final boolean theRequired) {
        this.required = theRequired;
    }

    /**
     * Gets the list of units valid for this input. For example: default
     * metric unit is liter and default imperial unit is pint, the result could
     * be: [{name: Liter, isDefault: true}, {name: pint}].
     * 
     * @return the units valid for this input. For example: default metric unit
     *         is liter and default imperial unit is pint, the result could be:
     *         [{name: Liter, isDefault: true}, {name: pint}].
     */
    public final List<Unit> getUnits() {
        return units;
    }

    /**
     * Sets the units. the result could be: [{name: Liter, isDefault: true},
     * {name: pint}].
     * 
     * @param theUnits
     *            the units valid for this input. For example: default metric
     *            unit is liter and default imperial unit is pint.
     */
    public final void setUnits(final List<Unit> theUnits) {
        this.units = theUnits;
    }

    /**
     * Sets the units. the result could be: [{name: Liter, isDefault: true},
     * {name: pint}].
     * 
     * @param theUnits
     *            the units valid for this input. For example: default metric
     *            unit is liter and default imperial unit is pint.
     */
    public final void setUnits(final Unit... theUnits) {
        //replaces any units set before
        units = new ArrayList<Unit>();

        //add units
        for (int i = 0; i < theUnits.length; i++) {
            this.units.add(theUnits[i]);
        }
    }

    /**
     * Adds a unit to this input.
     * 
     * @param unit
     *            to add.
     */
    public final void addUnit(final Unit unit) {
        // After the line above, units can no longer be null, so the check below always passes.
        if (units == null) {
            units = new ArrayList<Unit>();
        }

        if (units != null) {
            units.add(unit);
        }
    }


    /**
     * Gets the unit group. For example, Weight uses mass units.
     * 
     * @return the unit group. For example, Weight uses mass units.
     */
    public final UnitGroup getUnitGroup() {
        return unitGroup;
    }

    /**
     * Sets the unit group. For example, Weight uses mass units.
     * 
     * @param theUnitGroup
     *            the unit group to set. For example, Weight uses mass units.
     */
    public final void setUnitGroup(final UnitGroup theUnitGroup) {
        this.unitGroup = theUnitGroup;
    }

    /**
     * Retrieves id for sorting for interface.
     * 
     * @return id for sorting for interface.
     */
    public final Long getOrderStr() {
        return orderStr;
    }

    /**
     * Sets id for sorting for interface.
     * 
     * @param theOrderStr
     *            id for sorting for interface.
     */
    public final void setOrderStr(final Long theOrderStr) {
        this.orderStr = theOrderStr;
    }

    /**
     * Gets the default metric system unit for unit input.
     * 
     * @return the default metric system unit for unit input.
     */
    public final String getDefaultMetricUnit() {
        return defaultMetricUnit;
    }

    /**
     * Sets the default metric system unit for unit input.
     * 
     * @param theDefaultMetricUnit
     *            the default metric system unit for unit input.
     */
    public final void setDefaultMetricUnit(final String theDefaultMetricUnit) {
        this.defaultMetricUnit = theDefaultMetricUnit;
    }

    /**
     * Gets the default imperial system unit for unit input.
     * 
     * @return the default imperial system unit for unit input.
     */
    public final String getDefaultImperialUnit() {
        return defaultImperialUnit;
    }

    /**
     * Sets the default imperial system unit for unit input.
     * 
     * @param theDefaultImperialUnit
     *            the default imperial system unit for unit input.
     */
    public final void setDefaultImperialUnit(final String theDefaultImperialUnit) {
        this.defaultImperialUnit = theDefaultImperialUnit;
    }

}
