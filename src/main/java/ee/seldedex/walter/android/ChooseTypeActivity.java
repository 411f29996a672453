/*
 * Lets the user walk down a tree of record types taken from the shared term factory and hands the
 * chosen leaf type back to the calling activity. onStart loads the top-level types, optionally
 * keeps only chart-capable ones, sorts them and presets a canceled result. Tapping a type that has
 * children swaps the list for those children and remembers it in current; tapping a leaf returns
 * it with RESULT_OK and finishes. Back climbs one level per press until current is null, after
 * which Back behaves normally. A static locale saved on pause is compared on resume to reload the
 * screen after a language change.
 */
package ee.seldedex.walter.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.inject.Inject;

import ee.seldedex.walter.android.adapter.RecordTypesAdapter;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.SortUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.tags.Input;
import ee.seldedex.walter.tags.InputType;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import roboguice.activity.RoboListActivity;
import roboguice.util.Ln;

@SuppressWarnings("rawtypes")
public class ChooseTypeActivity extends RoboListActivity implements View.OnClickListener {

    /**
     * Boolean Intent extra; when true, every list shown at any level first passes through
     * findChartTypes.
     */
    public static final String EXTRA_ONLY_CHART_TYPES = "ee.seldedex.walter.android.ONLY_CHART_TYPES";
    /**
     * Static, so it is shared by all instances; it is set in onCreate and onPause and compared in
     * onResume.
     */
    private static Locale locale;
    /**
     * The type whose children are listed, or null at the top level; onKeyDown uses it to find the
     * level above.
     */
    private RecordType current;
    @Inject
    private SharedPreferences prefs;
    private RecordTypesAdapter typesAdapter;
    private boolean chartTypes  = false;
    private boolean showTips = false;
    /**
     * Set true in onStop but false again in onRestart, so tips are checked only on a fresh start
     * and not when the user returns to a stopped screen.
     */
    private boolean checkToShowTips = true;
    private TermFactory termFactory;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	typesAdapter = new RecordTypesAdapter(this, R.layout.icon_list_item, R.id.text1, 0);
	typesAdapter.setOnClickListener(this);
	setListAdapter(typesAdapter);
	termFactory = TermFactoryManager.getTermFactory();
	locale = getResources().getConfiguration().locale;
    }

    @Override
    protected void onStart() {
	super.onStart();
	if (checkToShowTips) {
	    showTips = TipsUtils.shouldShowTips(this, prefs);
	} else {
	    showTips = false;
	}
	setTitle(R.string.choose_type_activity);
	Intent intent = getIntent();
	chartTypes = intent.getBooleanExtra(EXTRA_ONLY_CHART_TYPES, false);
	// Every start begins at the top level, so the next Back press leaves the activity.
	current = null;
	List<RecordType> types = termFactory.getParentRecordTypes();
	if (chartTypes) {
	    types = findChartTypes(types);
	}
	types = SortUtils.sortTypes(this, types);
	typesAdapter.setCollection(types);
	Intent data = new Intent();
	// The caller sees a cancel unless onClick later replaces this with a chosen leaf type.
	setResult(RESULT_CANCELED, data);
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	showTips = false;
	// Runs after onStart, so it suppresses the tip that onStart may already have enabled for this
	// onResume.
	checkToShowTips = false;
    }

    @Override
    protected void onResume() {
	super.onResume();
	// check locale
	if (!getResources().getConfiguration().locale.equals(locale)) {
	    Ln.d("Locale has changed. Reloading activity!");
	    finish();
	    // Finishing and restarting with the same Intent rebuilds the screen so its strings come
	    // from the new locale.
	    startActivity(getIntent());
	}
	if (showTips) {
	    TipsUtils.showLongTip(this, R.string.toast_tip_choose_type);
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Saving the locale on pause lets a change made while the user was away be detected on the
	// next resume.
	locale = getResources().getConfiguration().locale;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	boolean result = false;
	// With current at the top level Back climbs to the root list and sets current to null; the
	// next Back falls through to the default handling.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && (current != null)) {
	    RecordType parent = termFactory.getParentRecordType(current);
	    List<RecordType> types = new ArrayList<RecordType>();
	    if (parent != null) {
		current = parent;
		types = termFactory.getChildRecordTypes(parent);
	    } else {
		current = null;
		types = termFactory.getParentRecordTypes();
	    }
	    if (chartTypes) {
		types = findChartTypes(types);
	    }
	    SortUtils.sortTypes(this, types);
	    typesAdapter.setCollection(types);
	    result = true;
	} else {
	    result = super.onKeyDown(keyCode, event);
	}
	return result;
    }

    @Override
    public void onClick(final View v) {
	RecordType type = (RecordType) v.getTag();
	current = type;
	List<RecordType> types = termFactory.getChildRecordTypes(type);
	// A null or empty child list marks a leaf, which ends the selection.
	if ((types != null) && (!types.isEmpty())) {
	    // show child types
	    if (chartTypes) {
		types = findChartTypes(types);
	    }
	    SortUtils.sortTypes(this, types);
	    typesAdapter.setCollection(types);
	} else {
	    Intent data = new Intent();
	    data.putExtra(Extras.EXTRA_RECORD_TYPE, type);
	    setResult(RESULT_OK, data);
	    finish();
	}
    }

    /**
     * Keeps a type if it has child types, since a chartable leaf may lie below it, or if at least
     * one of its inputs is a NUMBER input. The break stops a type with several numeric inputs from
     * being added more than once. Input order is kept.
     */
    private List<RecordType> findChartTypes(final List<RecordType> types) {
	List<RecordType> chartTypes = new ArrayList<RecordType>();
	for (RecordType type : types) {
	    List<RecordType> subTypes = termFactory.getChildRecordTypes(type);
	    if (!subTypes.isEmpty()) {
		chartTypes.add(type);
	    } else if (type.getInputs() != null) {
		for (Input input : type.getInputs()) {
		    if (InputType.NUMBER.equals(input.getInputtype())) {
			chartTypes.add(type);
			break;
		    }
		}
	    }
	}
	return chartTypes;
    }

}
