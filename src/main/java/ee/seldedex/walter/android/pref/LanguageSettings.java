/*
 * Shows the language and unit-system settings screen and keeps the unit choice in the user's
 * UserPreference row. onStart loads that row by the "user_id" shared preference and mirrors its
 * metric flag into the unit list. A user change to the list sets a dirty flag, and onPause then
 * writes the flag back and asks for a backup. Language changes arrive through the
 * shared-preference listener, which is registered in onStart and unregistered in onStop; it swaps
 * the app locale, starts two services and recreates the screen.
 */
package ee.seldedex.walter.android.pref;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.QuickEntryUpdater;
import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.WelcomeActivity;
import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.remind.RemindersService;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.tags.UnitsSystem;

import java.sql.SQLException;
import java.util.Locale;

import roboguice.activity.RoboPreferenceActivity;
import roboguice.inject.InjectPreference;
import roboguice.util.Ln;

public class LanguageSettings extends RoboPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener {

	public final static String KEY_LOCALE = "locale";

	public final static String KEY_LANGUAGE = "language";

	public final static String UNIT_SYSTEM = "unit_system";

	@Inject
	private SharedPreferences prefs;

	@InjectPreference(UNIT_SYSTEM)
	private ListPreference unitSystem;

	private UserPreference userPrefs;

	/**
	 * Set only by onPreferenceChange and never cleared, so after the first unit change every later
	 * onPause of this instance rewrites the row.
	 */
	private boolean update = false;

	private boolean showTips = false;

	/**
	 * Cleared by onRestart, which runs after onStop set it, so tips are judged only on the first
	 * onStart of an instance.
	 */
	private boolean checkToShowTips = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.langage_settings);
		// Only the unit list reports here; the language list is handled through the
		// shared-preference listener instead.
		unitSystem.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (checkToShowTips) {
			showTips = TipsUtils.shouldShowTips(this, prefs);
		} else {
			showTips = false;
		}
		// Paired with the unregister in onStop, so language changes are acted on only while the
		// screen is started.
		prefs.registerOnSharedPreferenceChangeListener(this);
		setTitle(R.string.pref_language_title);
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
		// Without a row there is nothing to show or save, so the user is sent to WelcomeActivity.
		if (userPrefs == null) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
		} else {

			// setValue does not go through the change listener, so this sync does not set update;
			// only a user choice does.
			if (userPrefs.isMetricSystem()) {
				unitSystem.setValue(UnitsSystem.SI.getName());
			} else {
				unitSystem.setValue(UnitsSystem.IMPERIAL.getName());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showTips) {
			TipsUtils.showLongTip(this, R.string.toast_tip_lang_units_1);
			TipsUtils.showLongTip(this, R.string.toast_tip_lang_units_2);
			TipsUtils.showLongTip(this, R.string.toast_tip_lang_units_3);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		checkToShowTips = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkToShowTips = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		showTips = false;
		checkToShowTips = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (update) {
			// Any value other than the SI name, compared ignoring case, counts as imperial; e.g.
			// choosing IMPERIAL's name stores false.
			if (UnitsSystem.SI.getName().equalsIgnoreCase(unitSystem.getValue())) {
				userPrefs.setMetricSystem(true);
			} else {
				userPrefs.setMetricSystem(false);
			}
			final DatabaseHelper helper = HelperManager.getHelper(this);
			try {
				UserPreferenceDao userPrefDao = helper.getUserPreferenceDao();
				userPrefDao.update(userPrefs);
			} catch (final SQLException e) {
				Ln.e(e, "Could not update user preferences!");
			} finally {
				HelperManager.release();
			}
			// Runs even when the update only logged an error.
			BackupUtils.notifyDataChanged(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		if (KEY_LANGUAGE.equals(key)) {
			Locale appLocale = getResources().getConfiguration().locale;
			// Falls back to "en" when no language is stored.
			final String language = prefs.getString(KEY_LANGUAGE, "en");
			// Example: stored "de" against a current "en" locale switches; after the recreation
			// the languages match, so the reload does not repeat.
			if (!language.equals(appLocale.getLanguage())) {
				Locale locale = new Locale(language);
				Locale.setDefault(locale);
				// A fresh Configuration carrying only the locale, applied with null display
				// metrics.
				Configuration config = new Configuration();
				config.locale = locale;
				getResources().updateConfiguration(config, null);
				// Both services are started only after the new default locale is in place.
				Intent updateIntent = new Intent(this, QuickEntryUpdater.class);
				updateIntent.setAction(QuickEntryUpdater.ACTION_UPDATE_ALL);
				startService(updateIntent);
				Intent updateWidgetIntent = new Intent(this, RemindersService.class);
				updateWidgetIntent.setAction(RemindersService.ACTION_UPDATE_WIDGET);
				startService(updateWidgetIntent);
				// Finishing and restarting with the same intent reloads the screen's strings in
				// the new locale.
				finish();
				startActivity(getIntent());
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		update = true;
		return true;
	}
}
