/*
 * Feeds Unit items to a SimpleArrayAdapter, with display text from ResourceUtils and no icon
 * handling.
 */
package ee.seldedex.walter.android.adapter;

import android.content.Context;

import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.tags.Unit;

public class UnitsAdapter extends SimpleArrayAdapter<Unit> {

	public UnitsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	public UnitsAdapter(Context context, int textViewResourceId, int dropDownResId) {
		super(context, textViewResourceId);
		// This sets the layout used for drop-down entries.
		setDropDownViewResource(dropDownResId);
	}

	@Override
	public String getAsString(Unit t) {
		return ResourceUtils.getName(getContext(), t);
	}

}
