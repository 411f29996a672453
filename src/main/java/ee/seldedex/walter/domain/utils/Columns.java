/*
 * Holds database column names as shared string constants, so code that builds queries can refer to
 * a column by one name instead of repeating the literal.
 */
package ee.seldedex.walter.domain.utils;

/**
 * Names of database columns.
 * 
 */
public class Columns {
    public static final String NAME = "name";

    public static final String UUID = "uuid";

    /**
     * Foreign-key columns follow ORMLite's default naming of field name plus "_id", so renaming
     * the field on an entity also changes the column these constants must match.
     */
    public static final String TREATMENT_PLAN_ID = "treatmentPlan_id";

    public static final String RECORD_ID = "record_id";

    public static final String CODING_SYSTEM = "codingSystem";

    public static final String VALUE = "value";

    public static final String OWNER = "owner";

    public static final String USER_ID = "user_id";

    public static final String TIMESTAMP = "timestamp";

    public static final String CREATED = "created";

    public static final String MODIFIED = "modified";

    public static final String DELETED_DATE = "deletedDate";

    public static final String DELETED = "deleted";

    public static final String CLASSIFICATOR_ID = "classificator_id";
}
