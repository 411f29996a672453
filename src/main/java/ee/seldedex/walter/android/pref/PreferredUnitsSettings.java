/*
 * Lets the user pick one preferred unit per unit group of the term factory and stores the picks in
 * the user's UserPreference row. onStart loads that row by the "user_id" shared preference and
 * rebuilds one list per group, preselecting the stored unit uuid or else the group's first unit.
 * onPause gathers every list's value into a map keyed by group and writes the row back. With no
 * row the screen forwards to WelcomeActivity and finishes.
 */
package ee.seldedex.walter.android.pref;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.TermFactoryManager;
import ee.seldedex.walter.android.WelcomeActivity;
import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.tags.TermFactory;
import ee.seldedex.walter.tags.Unit;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboPreferenceActivity;
import roboguice.inject.InjectPreference;
import roboguice.util.Ln;

public class PreferredUnitsSettings extends RoboPreferenceActivity {

	public static final String PREFERRED_UNITS = "preferred_units";

	@Inject
	private SharedPreferences prefs;

	@InjectPreference(PREFERRED_UNITS)
	private PreferenceScreen preferredUnits;

	private UserPreference userPrefs;

	/**
	 * Taken once in onCreate; onStart reads its unit groups on every start.
	 */
	private TermFactory termFactory;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferred_units_settings);
		termFactory = TermFactoryManager.getTermFactory();

	}

	@Override
	protected void onStart() {
		super.onStart();
		final String userId = prefs.getString("user_id", null);

		final DatabaseHelper helper = HelperManager.getHelper(this);
		try {
			UserPreferenceDao userPrefDao = helper.getUserPreferenceDao();
			QueryBuilder<UserPreference, String> qb = userPrefDao.queryBuilder();
			qb.where().eq("user_id", userId);
			// On SQLException userPrefs keeps its earlier value, which is null on the first start.
			userPrefs = userPrefDao.queryForFirst(qb.prepare());
		} catch (final SQLException e) {
			Ln.e(e, "Could not get user preferences.");
		} finally {
			HelperManager.release();
		}
		if (userPrefs == null) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
		} else {

			// The lists are built again on every onStart, so the old set goes first.
			preferredUnits.removeAll();
			final Map<String, List<Unit>> unitsGroups = termFactory.getUnitGroups();
			ListPreference p;
			List<Unit> units;
			for (Map.Entry<String, List<Unit>> unitGroup : unitsGroups.entrySet()) {
				p = new ListPreference(this);
				p.setTitle(ResourceUtils.getName(this, unitGroup.getKey()));
				// Not persistent, so picks live only in the row; the group key is what onPause
				// uses as the map key.
				p.setPersistent(false);
				p.setKey(unitGroup.getKey());
				p.setDialogTitle(ResourceUtils.getName(this, unitGroup.getKey()));

				units = unitGroup.getValue();
				// Parallel arrays: index i shows the unit's display name and stores its uuid.
				String[] unitUuids = new String[units.size()];
				String[] unitNames = new String[units.size()];
				for (int i = 0; i < units.size(); i++) {
					unitUuids[i] = units.get(i).getUuid();
					unitNames[i] = ResourceUtils.getName(this, units.get(i));
				}
				p.setEntries(unitNames);
				p.setEntryValues(unitUuids);
				// Example: with a stored uuid for a group that uuid becomes the value; a group
				// missing from the map takes index 0, which needs the group to have at least one
				// unit.
				if (userPrefs.getUnits() != null && userPrefs.getUnits().containsKey(unitGroup.getKey())) {
					p.setValue(userPrefs.getUnits().get(unitGroup.getKey()));
				} else {
					p.setValueIndex(0);
				}
				preferredUnits.addPreference(p);
			}

		}
	}

	/**
	 * Always writes, even without changes. If onStart found no row and finished, there is nothing
	 * to write.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (userPrefs == null) {
			return;
		}

		// A fresh map replaces the stored one, so groups not on the screen are dropped from the
		// row.
		final HashMap<String, String> prefUnitsMap = new HashMap<String, String>();
		ListPreference p;
		for (int i = 0; i < preferredUnits.getPreferenceCount(); i++) {
			// The cast holds because onStart cleared the screen and added only ListPreferences.
			p = (ListPreference) preferredUnits.getPreference(i);
			// Lists without a value are left out of the map.
			if (p.getValue() != null) {
				prefUnitsMap.put(p.getKey(), p.getValue());
			}
		}
		userPrefs.setUnits(prefUnitsMap);
		final DatabaseHelper helper = HelperManager.getHelper(this);
		try {
			UserPreferenceDao userPrefDao = helper.getUserPreferenceDao();
			userPrefDao.update(userPrefs);
		} catch (final SQLException e) {
			Ln.e(e, "Could not update user preferences!");
		} finally {
			HelperManager.release();
		}
	}
}
