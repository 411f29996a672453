package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

/**
 * This class is created to describe the user's preference of the metric system for displaying measured values information.
 * 
 */
@DatabaseTable
public class UserPreference extends BaseEntity {
    /**
     * Serialized version UID.
     */
    private static final long serialVersionUID = -490434799479137957L;

    /**
     * User.
     */
    @DatabaseField(foreign = true)
    private User user;

    /**
     * Metric or imperial system.
     */
    @DatabaseField
    private boolean metricSystem = true;
    
    /**
     * Preferred measure unit per record type.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> units;

    /**
     * Retrieves user.
     * 
     * @return user.
     */
    public final User getUser() {
        return user;
    }

    /**
     * Sets user.
     * 
     * @param theUser
     *            to set for.
     */
    public final void setUser(final User theUser) {
        this.user = theUser;
    }

    /**
     * Get (metric system vs. imperial system) for user preference of measuring units for weight and height.
     * 
     * @return user preference of measuring units for weight and height of records.
     */
    public final boolean isMetricSystem() {
        // This defaults to true, so a new preference means metric until it is set otherwise.
        return metricSystem;
    }

    /**
     * Sets metric or imperial system.
     * 
     * @param theMetricSystem
     *            sets user preference of measuring units for weight and height of records.
     */
    public final void setMetricSystem(final boolean theMetricSystem) {
        this.metricSystem = theMetricSystem;
    }
    
    /**
     * Map containing users preferred measure unit for every record type, that has that units.
     * @return records -> unit 
     */
    public final HashMap<String, String> getUnits() {
        // The map is stored as one serialized column, so changes made to the returned map reach
        // the database only when the entity is saved again.
        return units;
    }

    /**
     * Map containing users preferred measure unit for every record type, that has that units.
     * @param units records -> unit
     */
    public final void setUnits(final HashMap<String, String> units) {
        this.units = units;
    }
}
