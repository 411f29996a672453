/*
 * Holds database table names as string constants; Term and TreatmentPlan pass TERM and
 * TREATMENT_PLAN to their DatabaseTable annotations, so changing a value here changes the table
 * those classes map to.
 */
package ee.seldedex.walter.domain.utils;

/**
 * Names of database tables.
 * 
 */
public class Tables {
    public static final String EXPECTED_RECORD = "expected_record";

    public static final String EXPECTED_RESULT = "expected_result";

    public static final String TREATMENT_PLAN = "treatment_plan";

    public static final String RECORD = "record";

    public static final String RECORD_VALUE = "record_value";

    public static final String TERM = "term";

    public static final String REMINDER = "reminder";

    public static final String CODE = "code";

    public static final String NOTICE = "notice";

}
