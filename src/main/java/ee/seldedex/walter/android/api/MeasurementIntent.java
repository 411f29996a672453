/*
 * Holds the action string and extra keys for a measurement Intent as constants; the private
 * constructor stops instances.
 */
package ee.seldedex.walter.android.api;

public class MeasurementIntent {
	private MeasurementIntent() {
		
	}
	
	public static final String ACTION_MEASUREMENT = "ee.seldedex.walter.android.MEASUREMENT";
	public static final String EXTRA_MEASUREMENT_TYPE = "ee.seldedex.walter.android.EXTRA_TYPE";
	public static final String EXTRA_MEASUREMENT_DATE = "ee.seldedex.walter.android.EXTRA_DATE";
	public static final String EXTRA_MEASUREMENT_VALUES = "ee.seldedex.walter.android.EXTRA_VALUES";
}
