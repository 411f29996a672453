package ee.seldedex.walter.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter that writes getAsString of each item into the row's text view, lets subclasses
 * dress the row in modifyView, and tags each row with its item for a shared click listener.
 */
public class SimpleArrayAdapter<T> extends ArrayAdapter<T> {

	private int textViewResourceId;

	private View.OnClickListener onClickListener;

	public SimpleArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	public SimpleArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
	}

	public SimpleArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
	}

	public String getAsString(T item) {
		return String.valueOf(item);
	}

	public View modifyView(View view, T item) {
		return view;
	}

	public void setCollection(List<T> items) {
		setNotifyOnChange(false);
		clear();
		addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Each row gets the listener, with its item as the view's tag.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.onClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(super.getView(position, convertView, parent), getItem(position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(super.getDropDownView(position, convertView, parent), getItem(position));
	}

	private View bindView(View view, T item) {
		TextView text = (TextView) (textViewResourceId == 0 ? view : view.findViewById(textViewResourceId));
		text.setText(getAsString(item));
		view.setTag(item);
		if (onClickListener != null) {
			view.setOnClickListener(onClickListener);
		}
		return modifyView(view, item);
	}
}
