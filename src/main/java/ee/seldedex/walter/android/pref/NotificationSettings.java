/*
 * Shows the notification settings screen straight from its XML resource, with no database row or
 * dirty flag of its own. A tip may appear on resume, decided only on a fresh start, and each stop
 * asks for a backup because the stored values may have changed.
 */
package ee.seldedex.walter.android.pref;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.inject.Inject;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.android.utils.TipsUtils;

import roboguice.activity.RoboPreferenceActivity;

public class NotificationSettings extends RoboPreferenceActivity {

	public final static String KEY_USE_LED = "use_led";

	public final static String KEY_REMIND_COLOR = "remind_color";

	public final static String KEY_RINGTONE = "ringtone";

	public final static String KEY_VIBRATE = "vibrate";

	@Inject
	private SharedPreferences prefs;

	private boolean showTips = false;

	private boolean checkToShowTips = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notification_settings);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (checkToShowTips) {
			showTips = TipsUtils.shouldShowTips(this, prefs);
		} else {
			showTips = false;
		}
		setTitle(R.string.pref_group_notifications_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showTips) {
			TipsUtils.showLongTip(this, R.string.toast_tip_notifications_1);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		checkToShowTips = true;
		// Requested on every stop, whether or not any notification setting changed.
		BackupUtils.notifyDataChanged(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkToShowTips = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// This runs after onStart, so it cancels any tip decision made there for a recreated
		// screen; the cleared check flag keeps it off.
		showTips = false;
		checkToShowTips = false;
	}
}
