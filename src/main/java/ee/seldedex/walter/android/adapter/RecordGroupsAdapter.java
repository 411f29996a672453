/*
 * Feeds RecordGroup items to a SimpleArrayAdapter, turning each into display text through
 * ResourceUtils and setting an icon picked by matching substrings of the group's uuid.
 */
package ee.seldedex.walter.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.tags.RecordGroup;

public class RecordGroupsAdapter extends SimpleArrayAdapter<RecordGroup> {

	public RecordGroupsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public RecordGroupsAdapter(Context context, int textViewResourceId, int dropDownResId) {
		super(context, textViewResourceId);
		// The drop-down layout is set separately from the row layout passed to the superclass.
		setDropDownViewResource(dropDownResId);
	}
	
	public RecordGroupsAdapter(Context context, int resource, int textViewResourceId, int dropDownResId) {
		super(context, resource, textViewResourceId);
		setDropDownViewResource(dropDownResId);
	}
	
	@Override
	public String getAsString(RecordGroup t) {
		return ResourceUtils.getName(getContext(), t);
	}

	@Override
	public View modifyView(View view, RecordGroup t) {
		// Food is the fallback icon, and the checks are case-sensitive and tried in order, so a
		// uuid containing both "sleep" and "snack" gets the alarm clock.
		int icon = R.drawable.food;
		
		if(t.getUuid().contains("sleep"))
			icon = R.drawable.alarm_clock;
		else if(t.getUuid().contains("snack"))
			icon = R.drawable.coffeeshop;
		else if(t.getUuid().contains("other"))
			icon = R.drawable.acorn;
		
		ImageView iconView = (ImageView)view.findViewById(R.id.icon);
		// Layouts without an icon view are returned unchanged instead of failing.
		if(iconView != null)
			iconView.setImageResource(icon);
		
		return view;
	}

}
