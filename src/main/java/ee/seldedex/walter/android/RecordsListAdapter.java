/*
 * Feeds a list view with one row per health record, each showing the record's type, time, group,
 * values with units, an alarm icon and an optional selection checkbox. Records are held in
 * RecordWrapper objects that cache the type, group and values looked up through the term factory
 * and keep the checked state. getView binds one wrapper into a recycled row whose child views are
 * cached in a ViewWrapper stored as the row's tag. Short values are converted into the user's
 * preferred unit before display, and a date header appears above the first row of each calendar
 * day. setUserPrefs must be called before rows with short values are drawn.
 */
package ee.seldedex.walter.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import ee.seldedex.walter.android.utils.RecordUtils;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.android.utils.UnitConverterUtil;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.tags.CodingSystem;
import ee.seldedex.walter.tags.Input;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;
import ee.seldedex.walter.tags.Unit;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.Ln;

public class RecordsListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	/**
	 * getView reads this without a guard whenever a short value has no cached unit, so it must be
	 * set before such rows are drawn.
	 */
	private UserPreference userPrefs;

	private Context context;

	private List<RecordWrapper> records;

	private LayoutInflater inflater;

	private View.OnClickListener onClickListener;

	private Activity contextMenuProvider;

	private TermFactory factory;

	/**
	 * Formats follow the device's locale settings: the time appears on every row, and the date
	 * only in a day header that is neither today nor yesterday.
	 */
	private DateFormat dateFormat, timeFormat;

	/**
	 * An entry for a classificator short-cuts the preference lookup in getView, which is otherwise
	 * repeated for every value on every bind.
	 */
	private Map<Term, Unit> prefUnit;

	/**
	 * Any value other than landscape spreads labels, values and units over three views, one entry
	 * per line; landscape packs everything into the value view.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	private boolean showCheckBoxes = false;

	public RecordsListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		records = new ArrayList<RecordWrapper>();
		factory = TermFactoryManager.getTermFactory();
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		prefUnit = new HashMap<Term, Unit>();
	}

	public void setUserPrefs(UserPreference userPrefs) {
		this.userPrefs = userPrefs;
	}

	/**
	 * Redraws only when the orientation actually changes.
	 */
	public final void setOrientation(int orientation) {
		if (orientation == this.orientation) {
			this.orientation = orientation;
		} else {
			this.orientation = orientation;
			notifyDataSetChanged();
		}
	}

	/**
	 * Switching selection mode in either direction clears every record's checked state, so a new
	 * selection always starts empty.
	 */
	public final void setShowCheckBoxes(boolean showCheckBoxes) {
		this.showCheckBoxes = showCheckBoxes;
		for (RecordWrapper wrapper : records) {
			wrapper.setChecked(false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the ticked records in list order.
	 */
	public List<Record> getChecked() {
		List<Record> checked = new ArrayList<Record>();
		for (RecordWrapper wrapper : records) {
			if (wrapper.isChecked()) {
				checked.add(wrapper.getRecord());
			}
		}
		return checked;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setContextMenuProvider(Activity contextMenuProvider) {
		this.contextMenuProvider = contextMenuProvider;
	}

	public void add(Record record) {
		this.records.add(new RecordWrapper(record));
		notifyDataSetChanged();
	}

	public void clear() {
		this.records.clear();
		notifyDataSetChanged();
	}

	/**
	 * Matches by UUID rather than by identity and removes only the first match. The loop stops
	 * right after removing, so the iterator is not advanced over the changed list. The adapter
	 * notifies even when nothing matched.
	 */
	public void remove(Record record) {
		for (RecordWrapper w : records) {
			if (w.getRecord().getUuid().equals(record.getUuid())) {
				records.remove(w);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records != null ? records.size() : 0;
	}

	@Override
	public RecordWrapper getItem(int position) {
		return records.get(position);
	}

	/**
	 * The position doubles as the id, so ids shift when earlier records are removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A row is inflated only when there is none to recycle. The attached ViewWrapper lets
		// later binds skip repeated findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.records_list_item, null);
			convertView.setTag(new ViewWrapper(convertView));
		}

		if (onClickListener != null) {
			convertView.setOnClickListener(onClickListener);
		}

		if (contextMenuProvider != null) {
			contextMenuProvider.registerForContextMenu(convertView);
		}

		ViewWrapper viewWrapper = (ViewWrapper) convertView.getTag();
		RecordWrapper recordWrapper = getItem(position);
		Record record = recordWrapper.getRecord();
		RecordType type = recordWrapper.getType();
		RecordGroup group = recordWrapper.getGroup();

		List<RecordValue> values = recordWrapper.getValues();

		// set record type text
		TextView typeView = viewWrapper.getRecordType();
		if (type != null) {
			typeView.setText(ResourceUtils.getName(context, type));
		} else {
			typeView.setText("?");
		}
		// set time text
		TextView dateTime = viewWrapper.getDateTime();

		// Reset first because a recycled row may still show the previous record's time.
		dateTime.setText("?");
		if (record.getTimestamp() != null) {
			dateTime.setText(timeFormat.format(record.getTimestamp()));
		}

		// Hidden by default because a recycled row may carry a header. It is shown only for the
		// first row or when the day differs from the row above; for example, rows at 09:00 and
		// 18:00 on one day get a single header above the 09:00 row.
		viewWrapper.getDateLabel().setVisibility(View.GONE);
		if (record.getTimestamp() != null && (position == 0
				|| !onSameDay(record, getItem(position - 1).getRecord()))) {
			if (happenedToday(record)) {
				viewWrapper.getDateLabel().setText(R.string.date_today);
			} else if (happenedYesterday(record)) {
				viewWrapper.getDateLabel().setText(R.string.date_yesterday);
			} else {
				viewWrapper.getDateLabel().setText(
						dateFormat.format(record.getTimestamp()));
			}
			viewWrapper.getDateLabel().setVisibility(View.VISIBLE);
		}

		// set group text
		TextView groupView = viewWrapper.getRecordGroup();

		if (group != null) {
			groupView.setText(ResourceUtils.getName(context, group));
			groupView.setVisibility(View.VISIBLE);
		} else {
			groupView.setVisibility(View.GONE);
		}

		StringBuilder labelsStr = new StringBuilder();
		StringBuilder valueStr = new StringBuilder();
		StringBuilder unitsStr = new StringBuilder();

		StringBuilder largeValueStr = new StringBuilder();

		// check for users preferred unit
		Input input;
		int shown = 0;
		for (int i = 0; i < values.size(); i++) {
			RecordValue value = values.get(i);
			if (TextUtils.isEmpty(value.getValue())) {
				continue;
			}

			// Values shorter than six characters, such as "120" or "12345", go into the label,
			// value and unit columns. Anything longer, such as "123456" or free text, is stacked
			// line by line in the large-value view without conversion or units.
			if (value.getValue().length() < 6) {
				Unit preferredUnit = null;
				if (prefUnit.containsKey(value.getClassificator())) {
					preferredUnit = prefUnit.get(value.getClassificator());
				} else {
					input = (Input) factory.getTerm(value.getClassificator().getUuid());
					String preferredUnitUuid;
					// Order of preference: the user's non-empty unit choice for the input's unit
					// group, then the input's default metric or imperial unit, depending on the
					// preference. An unknown term yields no preferred unit, and the stored unit is
					// shown.
					if (userPrefs.getUnits() != null && input != null && input.getUnitGroup() != null 
							&& input.getUnitGroup().getUuid() != null 
							&& userPrefs.getUnits().containsKey(input.getUnitGroup().getUuid())
							&& !"".equals(userPrefs.getUnits()
									.get(input.getUnitGroup().getUuid()))){
						preferredUnitUuid = userPrefs.getUnits().get(input.getUnitGroup().getUuid());
					} else if (input == null) {
						preferredUnitUuid = null;
					} else if (userPrefs.isMetricSystem()) {
						preferredUnitUuid = input.getDefaultMetricUnit(); 
					} else {
						preferredUnitUuid = input.getDefaultImperialUnit();
					}

					if (preferredUnitUuid != null) {
						preferredUnit = (Unit) factory.getTerm(preferredUnitUuid);
					}
				}

				// Separators key off the count of short values already shown, so skipped empty or
				// long values leave none.
				if (shown > 0) {
					if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
						valueStr.append("\n");
						labelsStr.append("\n");
						unitsStr.append("\n");
					} else {
						// In landscape all values share one text view, three to a line: shown = 0,1,2
						// go on line one joined by ", ", and shown = 3 starts line two.
						if (shown % 3 == 0) {
							valueStr.append("\n");
						} else {
							valueStr.append(", ");
						}
					}
				}

				// Portrait puts the label in its own column so that labels, values and units line
				// up line by line. Landscape prefixes the label to the value, giving "<label>
				// <value> <unit>" per entry.
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
					labelsStr.append(ResourceUtils.getName(context, value
							.getClassificator()));
				} else {
					valueStr.append(
							ResourceUtils
									.getName(context, value.getClassificator()))
							.append(' ');
				}
				boolean convertedValue = false;
				// A conversion is attempted only when both the stored unit and a preferred unit
				// are known.
				if (value.getUnit() != null && preferredUnit != null) {

					try {
						double number = Double.parseDouble(value.getValue());

						Term term = value.getClassificator();

						double amount = 0;
						// Blood sugar and cholesterol use dedicated converters and run only when
						// the stored unit differs from the preferred one. The code passed with the
						// mg/dL flag is the stored unit's UCUM code, unless the stored unit is
						// mg/dL; in that case it is the preferred unit's code.
						if (TermFactory.BLOOD_SUGAR_LEVEL_UUID.equals(term.getUuid())) {
							if (!value.getUnit().getUuid().equals(preferredUnit.getUuid())) {
								boolean isFromMgDl = "mg/dL".equals(value.getUnit()
										.findCode(CodingSystem.UCUM));
								amount = UnitConverterUtil
										.convertGlucoseInMgDl(number, isFromMgDl, !isFromMgDl ? value.getUnit().findCode(CodingSystem.UCUM)
												: preferredUnit.findCode(CodingSystem.UCUM), 2);
								convertedValue = true;
							}
						}  else if (TermFactory.CHOLESTEROL_HDL_UUID.equals(term.getUuid()) 
								|| TermFactory.CHOLESTEROL_LDL_UUID.equals(term.getUuid()) 
								|| TermFactory.CHOLESTEROL_TOTAL_UUID.equals(term.getUuid())) {
							if (!value.getUnit().getUuid().equals(preferredUnit.getUuid())) {
								boolean isFromMgDl = "mg/dL".equals(value.getUnit()
										.findCode(CodingSystem.UCUM));
								amount = UnitConverterUtil
										.convertCholesterolInMgDl(
												number,
												isFromMgDl,
												!isFromMgDl ? value
														.getUnit().findCode(
																CodingSystem.UCUM)
														: preferredUnit
																.findCode(CodingSystem.UCUM),
												2);
								convertedValue = true;
							}
						} else {
							// Every other term goes through the generic UCUM converter even when
							// both units match, and is then labelled with the preferred unit's
							// name.
							amount = UnitConverterUtil.convert(
									number,
									value.getUnit().findCode(
											CodingSystem.UCUM),
									preferredUnit
											.findCode(CodingSystem.UCUM),
									2);
							convertedValue = true;
						}
						if (convertedValue) {
							// The converted double is printed in its default string form, so for
							// example 5.0 appears as "5.0".
							valueStr.append(amount).append(' ');
						} else {
							valueStr.append(value.getValue()).append(' ');
						}

					} catch (Exception e) {
						// Any failure, such as a value that is not a number, falls back to the raw
						// text. convertedValue is still false at that point, so the stored unit's
						// name is shown.
						Ln.e(e, "Whoops. Cannot convert.");
						valueStr.append(value.getValue()).append(' ');
					}
				} else {
					valueStr.append(value.getValue()).append(' ');
				}
				if (value.getUnit() != null) {
					String unitName;
					// The unit name always matches the number printed: the preferred unit after a
					// conversion, otherwise the stored one.
					if (convertedValue) {
						unitName = ResourceUtils.getName(context, preferredUnit);
					} else {
						unitName = ResourceUtils.getName(context, value.getUnit());
					}
					if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
						unitsStr.append(unitName);
					} else {
						valueStr.append(unitName);
					}
				}
				shown++;
			} else {
				if (largeValueStr.length() > 0)
					largeValueStr.append("\n");
				largeValueStr.append(value.getValue());
			}
		}

		TextView labelsView = viewWrapper.getLabels();
		labelsView.setText(labelsStr.toString());

		TextView valueView = viewWrapper.getRecordValue();
		valueView.setText(valueStr.toString());

		TextView unitsView = viewWrapper.getUnits();
		unitsView.setText(unitsStr.toString());

		TextView largeValueView = viewWrapper.getLargeValue();
		// The large-value view collapses when there are no long values, so it takes no space.
		if (largeValueStr.length() == 0) {
			largeValueView.setVisibility(View.GONE);
		} else {
			largeValueView.setVisibility(View.VISIBLE);
			largeValueView.setText(largeValueStr.toString());
		}

		// A null alarm counts as off.
		if (Boolean.TRUE.equals(record.getAlarm())) {
			viewWrapper.getAlarm().setVisibility(View.VISIBLE);
		} else {
			viewWrapper.getAlarm().setVisibility(View.GONE);
		}

		viewWrapper.setRecord(record);

		CheckBox checkBox = viewWrapper.getCheckBox();
		// The listener and tag are set before setChecked, because setChecked can fire
		// onCheckedChanged, which reads the tag to find the record to mark. With the tag left from
		// an earlier bind, a recycled checkbox would mark the previous row's record.
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setTag(recordWrapper);
		if (showCheckBoxes) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(recordWrapper.isChecked());
		} else {
			checkBox.setVisibility(View.GONE);
		}

		return convertView;
	}

	public boolean onSameDay(Record first, Record second) {
		if (first.getTimestamp() == null || second.getTimestamp() == null) {
			return false;
		}
		Calendar firstDate = new GregorianCalendar();
		firstDate.setTime(first.getTimestamp());
		Calendar secondDate = new GregorianCalendar();
		secondDate.setTime(second.getTimestamp());

		// Day and year are compared in the device's default time zone. A record without a
		// timestamp is on no day.
		return (firstDate.get(Calendar.DAY_OF_YEAR) == secondDate
				.get(Calendar.DAY_OF_YEAR) && firstDate.get(Calendar.YEAR) == secondDate
				.get(Calendar.YEAR));
	}

	/**
	 * Compares against the current moment. The record must have a timestamp, which getView checks
	 * before calling.
	 */
	public boolean happenedToday(Record first) {
		Calendar firstDate = new GregorianCalendar();
		firstDate.setTime(first.getTimestamp());
		Calendar secondDate = new GregorianCalendar();

		return (firstDate.get(Calendar.DAY_OF_YEAR) == secondDate
				.get(Calendar.DAY_OF_YEAR) && firstDate.get(Calendar.YEAR) == secondDate
				.get(Calendar.YEAR));
	}

	public boolean happenedYesterday(Record first) {
		Calendar firstDate = new GregorianCalendar();
		firstDate.setTime(first.getTimestamp());
		Calendar secondDate = new GregorianCalendar();
		// Steps back one day first, so a record from 31 December viewed on 1 January is
		// labelled yesterday.
		secondDate.add(Calendar.DATE, -1);
		return (secondDate.get(Calendar.DAY_OF_YEAR) == firstDate
				.get(Calendar.DAY_OF_YEAR) && firstDate.get(Calendar.YEAR) == secondDate
				.get(Calendar.YEAR));
	}

	/**
	 * Held as the row view's tag. Each getter looks its child view up once and then reuses it, so
	 * a recycled row pays for findViewById only on first use. The record is replaced on every
	 * bind, so code holding the row view can reach the record the row currently shows.
	 */
	public class ViewWrapper {
		private View rowView;

		private Record record;

		private CheckBox checkBox;

		private TextView dateTime, recordType, recordGroup, recordValue, units,
				labels, largeValue;

		private TextView dateLabel;

		private ImageView alarm;

		public ViewWrapper(View rowView) {
			this.rowView = rowView;
		}

		public final Record getRecord() {
			return record;
		}

		public final void setRecord(Record record) {
			this.record = record;
		}

		public TextView getRecordType() {
			if (recordType == null) {
				recordType = (TextView) rowView.findViewById(R.id.record_type);
			}
			return recordType;
		}

		public TextView getDateTime() {
			if (dateTime == null) {
				dateTime = (TextView) rowView.findViewById(R.id.date_time);
			}
			return dateTime;
		}

		public TextView getRecordGroup() {
			if (recordGroup == null) {
				recordGroup = (TextView) rowView
						.findViewById(R.id.record_group);
			}
			return recordGroup;
		}

		public TextView getRecordValue() {
			if (recordValue == null) {
				recordValue = (TextView) rowView
						.findViewById(R.id.record_value);
			}
			return recordValue;
		}

		public TextView getLargeValue() {
			if (largeValue == null) {
				largeValue = (TextView) rowView.findViewById(R.id.record_value_large);
			}
			return largeValue;
		}

		public TextView getLabels() {
			if (labels == null) {
				labels = (TextView) rowView.findViewById(R.id.value_labels);
			}
			return labels;
		}

		public TextView getUnits() {
			if (units == null) {
				units = (TextView) rowView.findViewById(R.id.value_units);
			}
			return units;
		}

		public ImageView getAlarm() {
			if (alarm == null) {
				alarm = (ImageView) rowView.findViewById(R.id.alarm_icon);
			}
			return alarm;
		}

		public TextView getDateLabel() {
			if (dateLabel == null) {
				dateLabel = (TextView) rowView.findViewById(R.id.date_label);
			}
			return dateLabel;
		}

		public CheckBox getCheckBox() {
			if (checkBox == null) {
				checkBox = (CheckBox) rowView.findViewById(R.id.check_box);
			}
			return checkBox;
		}

	}

	/**
	 * Type, group and values are resolved through the term factory on first request and then kept.
	 * A lookup that returns null is repeated on the next request. The checked flag lives here
	 * rather than in the row view, so it stays with the record whichever row shows it.
	 */
	private class RecordWrapper {
		private Record record;

		private RecordType type;

		private RecordGroup group;

		private List<RecordValue> values;

		private boolean checked = false;

		public RecordWrapper(Record record) {
			this.record = record;
		}

		public Record getRecord() {
			return record;
		}

		public RecordType getType() {
			if (type == null) {
				type = RecordUtils.findRecordType(factory, record);
			}
			return type;
		}

		public RecordGroup getGroup() {
			if (group == null) {
				group = RecordUtils.findRecordGroup(factory, record);
			}
			return group;
		}

		public List<RecordValue> getValues() {
			if (values == null) {
				values = RecordUtils.findRecordValues(factory, record);
			}
			return values;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the wrapper from the tag set in getView and stores the new state there, so
		// selections survive row recycling.
		RecordWrapper recordWrapper = (RecordWrapper) buttonView.getTag();
		recordWrapper.setChecked(isChecked);
	}

}
