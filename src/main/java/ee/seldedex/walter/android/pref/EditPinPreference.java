/*
 * Masked numeric text preference. After the preference has handled the dialog result, it passes
 * the result to one optional listener. Its dialog can be opened on demand without opening a second
 * copy.
 */
package ee.seldedex.walter.android.pref;

import android.app.Dialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Text preference for entering a numeric PIN, which tells its listener when the dialog closes and
 * can be shown from code.
 */
public class EditPinPreference extends EditTextPreference {

	public interface OnPinEnteredListener {
		void onPinEntered(EditPinPreference preference, boolean positiveResult);
	}

	private OnPinEnteredListener pinListener;

	public EditPinPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}

	public void setOnPinEnteredListener(OnPinEnteredListener listener) {
		pinListener = listener;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The superclass runs first, so on a positive result the entered text is already stored
		// when the listener is called.
		super.onDialogClosed(positiveResult);
		if (pinListener != null) {
			pinListener.onPinEntered(this, positiveResult);
		}
	}

	public void showPinDialog() {
		Dialog dialog = getDialog();
		if (dialog == null || !dialog.isShowing()) {
			showDialog(null);
		}
	}
}
