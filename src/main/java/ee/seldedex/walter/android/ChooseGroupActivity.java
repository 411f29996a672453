/*
 * Lists the top-level record groups in sorted order and returns the tapped group to the caller
 * with RESULT_OK. onStart presets RESULT_CANCELED, so leaving without a tap reports a cancel. The
 * locale is recorded on pause and compared on resume; when it differs the activity restarts itself
 * so the group names load again. The tip flags work the same way as in the chart screen: a tip is
 * shown only on a fresh start.
 */
package ee.seldedex.walter.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;

import ee.seldedex.walter.android.adapter.RecordGroupsAdapter;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.SortUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.TermFactory;

import java.util.List;
import java.util.Locale;

import roboguice.activity.RoboListActivity;
import roboguice.util.Ln;

/**
 * Activity for selecting record group (only top level groups are show).
 */
public class ChooseGroupActivity extends RoboListActivity implements View.OnClickListener {

    /**
     * Static, so every instance shares it. onCreate and onPause set it, and onResume compares the
     * current locale against it.
     */
    private static Locale locale;

    private RecordGroupsAdapter groupsAdapter;

    private TermFactory factory;

    private boolean mustShowTips = false;

    private boolean checkToShowTips = true;

    @Inject
    private SharedPreferences prefs;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupsAdapter = new RecordGroupsAdapter(this, R.layout.icon_list_item, R.id.text1, 0);
        groupsAdapter.setOnClickListener(this);
        setListAdapter(groupsAdapter);
        factory = TermFactoryManager.getTermFactory();
        locale = getResources().getConfiguration().locale;
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start and set true only when tips are checked and TipsUtils allows them.
        mustShowTips = false;

        if (checkToShowTips) {
            mustShowTips = TipsUtils.shouldShowTips(this, prefs);
        }

        setTitle(R.string.choose_group_activity);
        // The groups are reloaded and resorted on each start, before the adapter gets them.
        List<RecordGroup> groups = factory.getParentRecordGroups();
        SortUtils.sortGroups(groups);
        groupsAdapter.setCollection(groups);

        Intent data = new Intent();
        // Reset on every start so the result stays cancelled until a group is tapped.
        setResult(RESULT_CANCELED, data);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        if (!getResources().getConfiguration().locale.equals(locale)) {
            Ln.d("Locale has changed. Reloading activity!");
            // Finishing and then starting the same intent replaces this screen with a fresh one
            // under the new locale.
            finish();
            startActivity(getIntent());
        }

        if (mustShowTips) {
            TipsUtils.showLongTip(this, R.string.toast_tip_choose_group);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        locale = getResources().getConfiguration().locale;
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
        checkToShowTips = true;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        super.onRestart();
        checkToShowTips = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // This runs after onStart, so it cancels any tip chosen there for a restored activity.
        mustShowTips = false;
        checkToShowTips = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // The tapped view's tag is cast to RecordGroup, so the adapter must store the group there.
        RecordGroup group = (RecordGroup) v.getTag();

        Intent data = new Intent();
        data.putExtra(Extras.EXTRA_RECORD_GROUP, group);
        setResult(RESULT_OK, data);

        finish();
    }
}
