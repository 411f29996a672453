package ee.seldedex.walter.android.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.inject.Inject;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.utils.BackupUtils;
import ee.seldedex.walter.android.utils.TipsUtils;

import roboguice.activity.RoboPreferenceActivity;
import roboguice.inject.InjectPreference;

/**
 * Lock toggle and PIN change, handled as one dialog state machine: OLD, then NEW, then REENTER for
 * a change, or LOCK for switching the lock on or off.
 */
public class SecuritySettings extends RoboPreferenceActivity implements EditPinPreference.OnPinEnteredListener {

	public static final String KEY_LOCK_TOGGLE = "lock_toggle";

	public static final String KEY_LOCK_PIN = "lock_pin";

	private static final String KEY_PIN_CHANGE = "pin_change";

	/** States for the lock PIN requirement */
	private static final int PIN_OFF_MODE = 0;

	private static final int PIN_LOCK_MODE = 1;

	private static final int PIN_OLD_MODE = 2;

	private static final int PIN_NEW_MODE = 3;

	private static final int PIN_REENTER_MODE = 4;

	private static final int MIN_PIN_LENGTH = 4;

	private static final int MAX_PIN_LENGTH = 8;

	@Inject
	private SharedPreferences preferences;

	@InjectPreference(KEY_LOCK_TOGGLE)
	private CheckBoxPreference lockToggle;

	@InjectPreference(KEY_PIN_CHANGE)
	private EditPinPreference lockPin;

	// Current step of the PIN dialog
	private int dialogState = PIN_OFF_MODE;

	/**
	 * The checked state the user asked for. The checkbox is only switched to it after the PIN step
	 * succeeds.
	 */
	private boolean toState;

	private String pin;

	private String oldPin;

	private String newPin;

	private boolean showTips = false;

	private boolean checkToShowTips = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.security_settings);
		lockPin.setPersistent(false);
		lockPin.setOnPinEnteredListener(this);
		getPreferenceScreen().setPersistent(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (checkToShowTips) {
			showTips = TipsUtils.shouldShowTips(this, preferences);
		} else {
			showTips = false;
		}
		setTitle(R.string.pref_group_lock_settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens a dialog that was in progress, for example after being paused in the middle of a
		// PIN change.
		if (dialogState != PIN_OFF_MODE) {
			showPinDialog();
		} else {
			// Prep for standard click-to-show
			resetDialogState();
		}
		if (showTips) {
			TipsUtils.showLongTip(this, R.string.toast_tip_security_1);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		checkToShowTips = true;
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
		showTips = false;
		checkToShowTips = false;
	}

	/**
	 * Shows the PIN dialog set up for the current state, unless the dialog is
	 * inert.
	 */
	private void showPinDialog() {

		if (dialogState == PIN_OFF_MODE) {
			return;
		}

		setDialogValues();

		lockPin.showPinDialog();
	}

	private void setDialogValues() {
		switch (dialogState) {
		case PIN_NEW_MODE:
			lockPin.setDialogMessage(R.string.enter_new_pin);
			lockPin.setDialogTitle(R.string.change_lock_pin);
			break;
		case PIN_REENTER_MODE:
			lockPin.setDialogMessage(R.string.reenter_new_pin);
			lockPin.setDialogTitle(R.string.change_lock_pin);
			break;
		case PIN_OLD_MODE:
			lockPin.setDialogMessage(R.string.enter_old_pin);
			lockPin.setDialogTitle(R.string.change_lock_pin);
			break;
		case PIN_LOCK_MODE:
			lockPin.setDialogMessage(R.string.enter_lock_pin);
			lockPin.setDialogTitle(toState ? R.string.enable_supervisor_lock
					: R.string.disable_supervisor_lock);
			break;
		}

		// The entry field is cleared so that a previous PIN is never shown prefilled.
		lockPin.setText("");
	}

	@Override
	public void onPinEntered(EditPinPreference preference, boolean positiveResult) {
		if (!positiveResult) {
			// Reset the dialog state
			resetDialogState();
			return;
		}
		pin = preference.getText();

		// Length is checked in every state, including when checking the old PIN. A rejected entry
		// keeps the current state and asks again.
		if (!reasonablePin(pin)) {
			// inform the user why the PIN didn't stick
			Toast.makeText(this, R.string.bad_lock_pin, Toast.LENGTH_SHORT).show();
			showPinDialog();
			return;
		}

		switch (dialogState) {
		case PIN_NEW_MODE:
			newPin = pin;
			// switch to password confirmation mode
			dialogState = PIN_REENTER_MODE;
			showPinDialog();
			break;
		case PIN_LOCK_MODE:
			// Turning the lock on stores the new PIN without asking for it twice. Turning it off
			// requires the stored PIN.
			if (toState) {
				// set the state and the pin
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(KEY_LOCK_TOGGLE, toState);
				editor.putString(KEY_LOCK_PIN, pin);
				editor.commit();
				// update the locking UI to reflect the stored state.
				lockToggle.setChecked(toState);
				resetDialogState();
			} else {
				if (pin.equals(preferences.getString(KEY_LOCK_PIN, null))) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(KEY_LOCK_TOGGLE, toState);
					editor.commit();
					// update the UI.
					lockToggle.setChecked(toState);
					resetDialogState();
				} else {
					// let the user know the pin was wrong
					Toast.makeText(this, R.string.wrong_lock_pin, Toast.LENGTH_SHORT).show();
					showPinDialog();
				}
			}
			break;
		case PIN_OLD_MODE:
			oldPin = pin;
			if (oldPin.equals(preferences.getString(KEY_LOCK_PIN, null))) {
				dialogState = PIN_NEW_MODE;
				showPinDialog();
			} else {
				// let the user know the pin was wrong
				Toast.makeText(this, R.string.wrong_lock_pin, Toast.LENGTH_SHORT).show();
				showPinDialog();
			}
			break;
		case PIN_REENTER_MODE:
			// A mismatch goes back to NEW rather than REENTER, so both entries must be typed
			// again.
			if (pin.equals(newPin)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(KEY_LOCK_PIN, pin);
				editor.commit();
				// clear the state.
				resetDialogState();
			} else {
				Toast.makeText(this, R.string.lock_pins_dont_match, Toast.LENGTH_SHORT).show();
				dialogState = PIN_NEW_MODE;
				showPinDialog();
			}
			break;
		}

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		if (preference == lockToggle) {
			toState = lockToggle.isChecked();
			// Undoes the checkbox's automatic toggle. Its state changes only after a correct PIN.
			lockToggle.setChecked(!toState);
			dialogState = PIN_LOCK_MODE;
			showPinDialog();
		} else if (preference == lockPin) {
			dialogState = PIN_OLD_MODE;
			// Returning false lets the preference open its own dialog, in the old-PIN state.
			return false;
		}

		return true;
	}

	/**
	 * utility function to determine if a string is a reasonable pin entry.
	 * 
	 * @return true if pin is "reasonable"
	 */
	private boolean reasonablePin(String pin) {
		// Accepts 4 to 8 characters, inclusive. For example, "123" and "123456789" are rejected.
		if (TextUtils.isEmpty(pin) || (pin.length() < MIN_PIN_LENGTH)
				|| (pin.length() > MAX_PIN_LENGTH)) {
			return false;
		}
		return true;
	}

	/**
	 * Round out the dialog process by returning it to its inert state.
	 */
	private void resetDialogState() {
		// whatever happens, allow editing of the pin.
		dialogState = PIN_OLD_MODE; // this is the "base edit" state.
		setDialogValues();
		dialogState = PIN_OFF_MODE; // and finally make it inert.
	}
}
