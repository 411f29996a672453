/*
 * Shows the top-level record groups as a clickable list. Choosing one opens PlanGroupActivity for
 * that group, passing along the add-mode flag from the launching intent and whether tips are
 * shown. Tips are decided in onStart and shown as a toast in onResume, only when the activity
 * starts fresh rather than being restarted or restored.
 */
package ee.seldedex.walter.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;

import ee.seldedex.walter.android.adapter.RecordGroupsAdapter;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.TermFactory;

import roboguice.activity.RoboListActivity;

public class TreatmentPlanActivity extends RoboListActivity implements View.OnClickListener {

	private TermFactory termFactory;

	private RecordGroupsAdapter groupsAdapter;

	@Inject
	private SharedPreferences prefs;

	private boolean showTips = false;

	/**
	 * True on first start and after onStop. onRestart clears it, so returning from another screen
	 * skips the tips check.
	 */
	private boolean checkToShowTips = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		termFactory = TermFactoryManager.getTermFactory();
		groupsAdapter = new RecordGroupsAdapter(this, R.layout.icon_list_item,
				R.id.text1, 0);
		groupsAdapter.setOnClickListener(this);
		setListAdapter(groupsAdapter);

		getListView().setSelector(R.drawable.appwidget_border);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The groups are reloaded on every start.
		groupsAdapter.setCollection(termFactory.getParentRecordGroups());

		if (checkToShowTips) {
			showTips = TipsUtils.shouldShowTips(this, prefs);
		} else {
			showTips = false;
		}
	}

	@Override
	public void onClick(View v) {
		// The clicked row's tag is cast to the RecordGroup handed to the next screen.
		Intent i = new Intent(this, PlanGroupActivity.class);
		i.putExtra(Extras.EXTRA_RECORD_GROUP, (RecordGroup) v.getTag());
		i.putExtra(Extras.EXTRA_SHOW_TIPS, showTips);
		boolean addMode = getIntent().getBooleanExtra(Extras.EXTRA_ADD_MODE, false);
		i.putExtra(Extras.EXTRA_ADD_MODE, addMode);
		startActivity(i);
	}

	@Override
	protected void onStop() {
		super.onStop();
		checkToShowTips = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkToShowTips = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		showTips = false;
		checkToShowTips = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showTips) {
			boolean addMode = getIntent().getBooleanExtra(Extras.EXTRA_ADD_MODE, false);
			if (!addMode) {
				TipsUtils.showLongTip(this, R.string.toast_tip_create_treatment_plan_2);
			} else {
				TipsUtils.showLongTip(this, R.string.toast_tip_add_plan_record_2);
			}
		}
	}

}
