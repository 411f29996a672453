/*
 * Relays between the type chooser and the chart screen. Each resume either opens the chooser
 * limited to chartable types or, once a type has come back, opens the chart screen for it and
 * clears the type. A cancelled choice ends this activity.
 */
package ee.seldedex.walter.android;

import android.content.Intent;

import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.tags.RecordType;

import roboguice.activity.RoboActivity;
import roboguice.util.Ln;

/**
 * Activity for showing record's charts.
 */
public class ChartsActivity extends RoboActivity {

    private static final int REQUEST_CHOOSE_TYPE = 0;

    private RecordType recordType;

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResult runs before onResume, so a type chosen just now is already set here.
        if (recordType == null) {
            Intent chooseType = new Intent(this, ChooseTypeActivity.class);
            chooseType.putExtra(ChooseTypeActivity.EXTRA_ONLY_CHART_TYPES, true);
            startActivityForResult(chooseType, REQUEST_CHOOSE_TYPE);

        } else {
            Intent chartViewScreen = new Intent(this, ChartViewActivity.class);
            chartViewScreen.putExtra(Extras.EXTRA_RECORD_TYPE, recordType);
            startActivity(chartViewScreen);
            // Clearing it makes the next resume, after leaving the chart, open the chooser again.
            recordType = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (RESULT_OK == resultCode) {
            if (requestCode == REQUEST_CHOOSE_TYPE) {
                recordType = (RecordType) data.getSerializableExtra(Extras.EXTRA_RECORD_TYPE);

                if (recordType == null) {
                    Ln.e("Record type extra is missing.");
                    finish();
                }
            }

        } else {
            finish();
        }
    }
}
