/*
 * Wraps an AlertDialog whose content is an inflated layout holding a single EditText. The one
 * listener passed in receives both button clicks and tells them apart by the which argument.
 * Callers read the typed text through getEditText. The dialog is built once in the constructor and
 * reused on every show, so text stays in the field until a caller clears it.
 */
package ee.seldedex.walter.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ee.seldedex.walter.android.R;

public class EditTextDialog {
	
	private Context context;
	private EditText text;
	private AlertDialog dialog;
	
	public EditTextDialog(Context context, int title, int posButton, int negButton, DialogInterface.OnClickListener listener) {
		
		this.context = context;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// The same listener serves both buttons; it must check which (BUTTON_POSITIVE or
		// BUTTON_NEGATIVE) to know which one was pressed.
		builder.setPositiveButton(posButton, listener);
		builder.setNegativeButton(negButton, listener);

		LayoutInflater inflater = LayoutInflater.from(context);
		
		View view = inflater.inflate(R.layout.edit_text_dialog, null);
		builder.setView(view);
		
		text = (EditText) view.findViewById(R.id.text);
		
		dialog = builder.create();
	}

	public final EditText getEditText() {
		return text;
	}
	
	public final AlertDialog getDialog() {
		return dialog;
	}
	
	public void showDialog(){
		dialog.show();
	}
	
	public Context getContext(){
		return context;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		dialog.setOnDismissListener(onDismissListener);
	}
}
