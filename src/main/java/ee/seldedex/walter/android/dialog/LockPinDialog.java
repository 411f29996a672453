/*
 * Asks for a PIN in an EditTextDialog and reports through PinResultsListener whether it matched.
 * The dialog's click and dismiss listeners are both this object. askPin stores the expected PIN,
 * clears the field and shows the dialog. A positive click compares the typed text exactly and
 * toasts on mismatch. A negative click reports false, and so does any dismissal.
 */
package ee.seldedex.walter.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.text.InputType;
import android.widget.Toast;

public final class LockPinDialog implements OnClickListener, OnDismissListener {
	
	public interface PinResultsListener {
		
		void onPinResults(boolean pinCorrect);
	}
	
	private EditTextDialog pinDialog;
	private int pinInvalidMessage;
	private String pin;
	private PinResultsListener pinResultsListener;

	public LockPinDialog(Context context, int title, int posButton, int negButton, int pinInvalidMessage) {
		pinDialog = new EditTextDialog(context, title, posButton, negButton, this);
		pinDialog.getDialog().setOnDismissListener(this);
		// The input type bits are OR-ed together into one value for the field.
		pinDialog.getEditText().setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		this.pinInvalidMessage = pinInvalidMessage;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissal, for example a back press that sends no button click, reports false to the
		// listener.
		if (pinResultsListener != null) {
			pinResultsListener.onPinResults(false);
		}
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean results = false;
		// Only the positive button compares the PIN, so a negative click leaves results false.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			String enteredPin = pinDialog.getEditText().getText().toString();
			// pin is set by askPin, which must run before a positive click can arrive; the match
			// is exact, so "1234" against "1234 " fails.
			results = pin.equals(enteredPin);
			if (!results) {
				Toast.makeText(pinDialog.getContext(), pinInvalidMessage, Toast.LENGTH_SHORT).show();
			}
		}
		
		if (pinResultsListener != null) {
			pinResultsListener.onPinResults(results);
		}
	}
	
	public void askPin(String correctPin) {

		pin = correctPin;

		// The field is cleared because the dialog is reused; otherwise the last attempt would
		// still show.
		pinDialog.getEditText().setText("");
		pinDialog.getDialog().show();
	}
	
	public void setPinResultsListener(PinResultsListener listener) {
		pinResultsListener = listener;
	}
}
