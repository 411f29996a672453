/*
 * A preference category drawn with a custom layout that holds an add button. A click listener set
 * through setAddAccountButtonListener is attached to that button each time the category view is
 * bound.
 */
package ee.seldedex.walter.android.pref;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import ee.seldedex.walter.android.R;

public class AccountsCategory extends PreferenceCategory {

	private OnClickListener addAccountListener;
	
	public AccountsCategory(Context context) {
		super(context);
		setLayoutResource(R.layout.accounts_category);
	}

	public AccountsCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.accounts_category);
	}
	
	public AccountsCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.accounts_category);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		ImageView addButton = (ImageView) view.findViewById(R.id.add_button);
		// The listener is only attached at bind time, so it must be set before the category is
		// bound or it waits until the next bind.
		if (addAccountListener != null) {
			addButton.setOnClickListener(addAccountListener);
		}
	}
	
	public void setAddAccountButtonListener(OnClickListener addAccountListener) {
		this.addAccountListener = addAccountListener;
	}
}
