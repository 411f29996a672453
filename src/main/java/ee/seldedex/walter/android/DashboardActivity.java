/*
 * Home screen with six tiles that each open another activity, an options menu with settings and a
 * help dialog, and an ad banner. onCreate sends users whose "user_registered" preference is false
 * to the welcome activity and finishes. Picking a help topic shows a tip toast and turns on at
 * most one of three tip flags. The next launch of the matching screen passes that flag in
 * EXTRA_SHOW_TIPS and then clears it, so each tip is shown once. As on the type chooser, a static
 * locale saved on pause triggers a reload on resume when the language has changed.
 */
package ee.seldedex.walter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.admob.android.ads.AdView;
import com.google.inject.Inject;

import ee.seldedex.walter.android.adapter.SimpleArrayAdapter;
import ee.seldedex.walter.android.pref.PreferencesActivity;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.TipsUtils;

import java.util.Locale;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@SuppressWarnings("unchecked")
public class DashboardActivity extends RoboActivity implements View.OnClickListener {

    /**
     * The help topic constants are positions in the dashboard_help_topics string array, so their
     * values must follow that array's order.
     */
    private static final int HELP_TOPIC_ADD_EXTRA_RECORD = 1;
    private static final int HELP_TOPIC_ADD_PLAN_RECORD = 0;
    private static final int HELP_TOPIC_ADD_QUICK_ENTRY_WIDGET = 2;
    private static final int HELP_TOPIC_CREATE_TREATMENT_PLAN = 3;
    /**
     * Static, so it is shared across instances; it is compared in onResume against the current
     * configuration.
     */
    private static Locale locale;
    // injected
    @InjectView(R.id.advertisement) private AdView adView;
    @InjectView(R.id.add_treatment_plan_record) private View addPlanRecord;
    @InjectView(R.id.add_extra_record) private View addExtraRecord;
    @InjectView(R.id.records_history) private View recordsHistory;
    @InjectView(R.id.treatment_plan) private View treatmentPlan;
    @InjectView(R.id.charts) private View charts;
    @InjectView(R.id.preferences) private View preferences;
    @Inject private SharedPreferences prefs;
    private AlertDialog helpDialog;
    /**
     * Only this flag starts true, so the first add-plan-record tap after creation shows its tips
     * without opening help.
     */
    private boolean showTipsForAddPlanRecord = true;
    private boolean showTipsForAddExtraRecord = false;
    private boolean showTipsForTreatmentPlan = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.dashboard_activity);
	addPlanRecord.setOnClickListener(this);
	addExtraRecord.setOnClickListener(this);
	recordsHistory.setOnClickListener(this);
	treatmentPlan.setOnClickListener(this);
	charts.setOnClickListener(this);
	preferences.setOnClickListener(this);
	locale = getResources().getConfiguration().locale;
	// check for user registration
	boolean registered = prefs.getBoolean("user_registered", false);
	// finish() does not return early, so the ad and help dialog below are still set up before the
	// activity closes.
	if (!registered) {
	    startActivity(new Intent(this, WelcomeActivity.class));
	    finish();
	}
	adView.requestFreshAd();
	adView.setRequestInterval(20);
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	// The adapter's rows come from the same array whose positions the HELP_TOPIC constants match,
	// so which equals one of them.
	ListAdapter adapter = new SimpleArrayAdapter(this, R.layout.simple_dialog_item, getResources().getStringArray(
		R.array.dashboard_help_topics));
	builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(final DialogInterface dialog, final int which) {
		// All three flags are reset first so only the chosen topic's screen shows tips; the
		// quick-entry widget topic only shows a toast and leaves all three false.
		showTipsForAddExtraRecord = false;
		showTipsForTreatmentPlan = false;
		showTipsForAddPlanRecord = false;
		switch (which) {
		case HELP_TOPIC_ADD_PLAN_RECORD:
		    showTipsForAddPlanRecord = true;
		    TipsUtils.showLongTip(getBaseContext(), R.string.toast_tip_add_plan_record_1);
		    break;
		case HELP_TOPIC_ADD_EXTRA_RECORD:
		    showTipsForAddExtraRecord = true;
		    TipsUtils.showLongTip(getBaseContext(), R.string.toast_tip_add_extra_record_1);
		    break;
		case HELP_TOPIC_ADD_QUICK_ENTRY_WIDGET:
		    TipsUtils.showLongTip(getBaseContext(), R.string.toast_tip_add_quick_entry_widget);
		    break;
		case HELP_TOPIC_CREATE_TREATMENT_PLAN:
		    showTipsForTreatmentPlan = true;
		    TipsUtils.showLongTip(getBaseContext(), R.string.toast_tip_create_treatment_plan_1);
		    break;
		default:
		    break;
		}
	    }
	});
	builder.setIcon(android.R.drawable.ic_dialog_info);
	builder.setTitle(R.string.help_dialog_title);
	// Built once here and reused by every help menu selection.
	helpDialog = builder.create();
    }

    @Override
    protected void onResume() {
	super.onResume();
	// check locale
	if (!getResources().getConfiguration().locale.equals(locale)) {
	    Ln.d("Locale has changed. Reloading activity!");
	    finish();
	    startActivity(getIntent());
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	locale = getResources().getConfiguration().locale;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
	super.onCreateOptionsMenu(menu);
	getMenuInflater().inflate(R.menu.dashboard_options, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	boolean result = false;
	// Unknown items return false so the framework can handle them.
	switch (item.getItemId()) {
	case R.id.option_settings:
	    startActivity(new Intent(this, PreferencesActivity.class));
	    result = true;
	    break;
	case R.id.option_help:
	    helpDialog.show();
	    result = true;
	    break;
	default:
	    break;
	}
	return result;
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// The ad view is cleaned up together with the activity.
	adView.cleanup();
    }

    @Override
    public void onClick(final View v) {
	// Each tile is matched by comparing the clicked view with the injected views.
	if (v.equals(addExtraRecord)) {
	    Intent intent = new Intent(this, AddRecordActivity.class);
	    intent.putExtra(Extras.EXTRA_SHOW_TIPS, showTipsForAddExtraRecord);
	    startActivity(intent);
	    // Cleared after launch so the tip reaches only the first screen opened after choosing the
	    // help topic.
	    showTipsForAddExtraRecord = false;
	} else if (v.equals(recordsHistory)) {
	    startActivity(new Intent(this, RecordsHistoryActivity.class));
	} else if (v.equals(treatmentPlan)) {
	    Intent intent = new Intent(this, TreatmentPlanActivity.class);
	    intent.putExtra(Extras.EXTRA_SHOW_TIPS, showTipsForTreatmentPlan);
	    startActivity(intent);
	    showTipsForTreatmentPlan = false;
	} else if (v.equals(addPlanRecord)) {
	    // The same activity as the treatment plan tile, opened in add mode through EXTRA_ADD_MODE.
	    Intent intent = new Intent(this, TreatmentPlanActivity.class);
	    intent.putExtra(Extras.EXTRA_ADD_MODE, true);
	    intent.putExtra(Extras.EXTRA_SHOW_TIPS, showTipsForAddPlanRecord);
	    // Clearing before startActivity is harmless because the Intent already holds the value.
	    showTipsForAddPlanRecord = false;
	    startActivity(intent);
	} else if (v.equals(charts)) {
	    startActivity(new Intent(this, ChartsActivity.class));
	} else if (v.equals(preferences)) {
	    startActivity(new Intent(this, PreferencesActivity.class));
	}
    }
}
