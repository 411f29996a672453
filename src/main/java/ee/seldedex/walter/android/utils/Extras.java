/*
 * Intent extra keys shared between senders and receivers. TipsUtils.shouldShowTips reads
 * EXTRA_SHOW_TIPS as a boolean that defaults to false.
 */
package ee.seldedex.walter.android.utils;

public class Extras {

	/** Record payload. */
	public static final String EXTRA_RECORD = "ee.seldedex.walter.android.RECORD";
	
	/** {@link RecordType} UUID payload. */
	public static final String EXTRA_RECORD_TYPE_UUID = "ee.seldedex.walter.android.EVENT_TYPE_UUID"; 
	
	/** {@link RecordType} payload. */
	public static final String EXTRA_RECORD_TYPE = "ee.seldedex.walter.android.EVENT_TYPE";
	
	/** {@link RecordGroup} payload. */
	public static final String EXTRA_RECORD_GROUP = "ee.seldedex.walter.android.EVENT_GROUP";
	
	/** {@link RecordGroup} UUID payload. */
	public static final String EXTRA_RECORD_GROUP_UUID = "ee.seldedex.walter.android.EVENT_GROUP_UUID";
	
	/** Should tips be shown. Boolean payload. */
	public static final String EXTRA_SHOW_TIPS = "ee.seldedex.walter.android.SHOW_TIPS";
	
	/** {@link TreatmentPlan} payload. */
	public static final String EXTRA_TREATMENT_PLAN = "ee.seldedex.walter.android.TREATMENT_PLAN";
	
	/** {@link ExpectedRecord} payload. */
	public static final String EXTRA_EXPECTED_RECORD = "ee.seldedex.walter.android.EXPECTED_RECORD";
	
	/** The notifications id(int) in system status bar to be deleted. */
	public static final String EXTRA_NOTIFICATION_ID = "ee.seldedex.diabetics.android.NOTIFICATION_ID";
	
	/** The account type. */
	public static final String EXTRA_ACCOUNT_TYPE = "ee.seldedex.walter.android.ACCOUNT_TYPE"; 
	
	public static final String EXTRA_ADD_MODE = "ee.seldedex.walter.android.ADD_MODE";
	
}
