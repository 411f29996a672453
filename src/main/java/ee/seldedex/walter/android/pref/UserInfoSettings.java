/*
 * Edits the current user's first and last name. onStart loads the User by the "user_id" shared
 * preference, using an empty id if none is stored, and fills both text fields. onPreferenceChange
 * rejects empty names with a toast and otherwise marks the screen dirty; onPause then writes both
 * names back and asks for a backup. With no user found it forwards to WelcomeActivity and
 * finishes, and tips are decided only on a fresh start.
 */
package ee.seldedex.walter.android.pref;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.google.inject.Inject;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.WelcomeActivity;
import ee.seldedex.walter.android.dao.UserDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.android.utils.ToastUtils;
import ee.seldedex.walter.domain.User;

import java.sql.SQLException;

import roboguice.activity.RoboPreferenceActivity;
import roboguice.inject.InjectPreference;
import roboguice.util.Ln;

public class UserInfoSettings extends RoboPreferenceActivity implements Preference.OnPreferenceChangeListener {

	public final static String KEY_DIAGNOSE = "diagnose";

	public final static String KEY_FIRST_NAME = "first_name";

	public final static String KEY_LAST_NAME = "last_name";

	/**
	 * The same key the language and units screens read as the literal "user_id".
	 */
	public final static String KEY_USER_ID = "user_id";

	public final static String KEY_USER_REGISTERED = "user_registered";

	@Inject
	private SharedPreferences prefs;

	@InjectPreference(KEY_FIRST_NAME)
	private EditTextPreference firstName;

	@InjectPreference(KEY_LAST_NAME)
	private EditTextPreference lastName;

	private User user;

	/**
	 * Never cleared, so after one accepted edit every later onPause of this instance rewrites the
	 * user.
	 */
	private boolean update = false;

	private boolean showTips = false;

	private boolean checkToShowTips = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.user_info_settings);
		firstName.setOnPreferenceChangeListener(this);
		lastName.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (checkToShowTips) {
			showTips = TipsUtils.shouldShowTips(this, prefs);
		} else {
			showTips = false;
		}
		setTitle(R.string.pref_group_user_info_title);

		final DatabaseHelper helper = HelperManager.getHelper(this);
		try {
			UserDao userDao = helper.getUserDao();
			// On SQLException user keeps its earlier value, which is null on the first start.
			user = userDao.queryForId(prefs.getString(KEY_USER_ID, ""));
		} catch (final SQLException e) {
			Ln.e(e, "Could not get user info!");
		} finally {
			HelperManager.release();
		}
		if (user == null) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
		} else {
			// Null names are shown as empty text.
			firstName.setText(user.getFirstName() != null ? user.getFirstName() : "");
			lastName.setText(user.getLastName() != null ? user.getLastName() : "");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showTips) {
			TipsUtils.showLongTip(this, R.string.toast_tip_user_info_1);
		}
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
	protected void onPause() {
		super.onPause();
		if (update) {
			// Both fields are written even when only one was edited.
			user.setFirstName(firstName.getText());
			user.setLastName(lastName.getText());
			final DatabaseHelper helper = HelperManager.getHelper(this);
			try {
				UserDao userDao = helper.getUserDao();
				userDao.update(user);
			} catch (final SQLException e) {
				Ln.e(e, "Could not update user info!");
			} finally {
				HelperManager.release();
			}
			// Requested even when the update only logged an error.
			BackupUtils.notifyDataChanged(this);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		if (KEY_FIRST_NAME.equals(preference.getKey())) {
			// Example: clearing the first name gives "", which shows a toast and returns false, so
			// the old text stays and update is unchanged; a lone space is not empty and is
			// accepted.
			if (TextUtils.isEmpty(newValue.toString())) {
				ToastUtils.showShortToast(this, R.string.toast_first_name_empty);
				return false;
			}
		} else if (KEY_LAST_NAME.equals(preference.getKey())) {
			if (TextUtils.isEmpty(newValue.toString())) {
				ToastUtils.showShortToast(this, R.string.toast_last_name_empty);
				return false;
			}
		}

		// Keys other than the two names are accepted without a check.
		update = true;
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		showTips = false;
		// Runs after onStart, so it cancels a tip decided there for a recreated screen.
		checkToShowTips = false;
	}

}
