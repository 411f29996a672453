/*
 * Feeds RecordType items to a SimpleArrayAdapter, naming each through ResourceUtils and choosing
 * its icon by testing the lowercased uuid against keywords in a fixed order.
 */
package ee.seldedex.walter.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.tags.RecordType;

public class RecordTypesAdapter extends SimpleArrayAdapter<RecordType> {

	public RecordTypesAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public RecordTypesAdapter(Context context, int textViewResourceId, int dropDownResId) {
		super(context, textViewResourceId);
		setDropDownViewResource(dropDownResId);
	}

	public RecordTypesAdapter(Context context, int resource, int textViewResourceId, int dropDownResId) {
		super(context, resource, textViewResourceId);
		setDropDownViewResource(dropDownResId);
	}

	@Override
	public String getAsString(RecordType t) {
		return ResourceUtils.getName(getContext(), t);
	}

	@Override
	public View modifyView(View view, RecordType t) {
		// Diamond is kept when no branch below matches.
		int icon = R.drawable.diamond;
		
		// The order decides overlaps: "foodMeasurement" lowercases to a string containing "food",
		// so it gets the doughnut, not the laboratory icon.
		if(t.getUuid().toLowerCase().contains("food")) {
			icon = R.drawable.doughnut;
		} else if(t.getUuid().toLowerCase().contains("measurement")) {
			icon = R.drawable.laboratory;
		} else if(t.getUuid().toLowerCase().contains("message")) {
			icon = R.drawable.comment;
		} else if(t.getUuid().equalsIgnoreCase("physicalActivity")) {
			icon = R.drawable.cycling;
		} else if(t.getUuid().toLowerCase().contains("medication")) {
			icon = R.drawable.beaker;
		} else if(t.getUuid().toLowerCase().contains("diabetes")) {
			icon = R.drawable.diabetes;
		}
		
		ImageView iconView = (ImageView)view.findViewById(R.id.icon);
		// A row layout lacking an icon view is left as it is.
		if(iconView != null)
			iconView.setImageResource(icon);
		
		return view;
	}

}
