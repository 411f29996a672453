/*
 * List adapter that renders expected records as rows showing type, group, constraint ranges and a
 * frequency line. Each record is wrapped in an ExpectedRecordWrapper that looks up its type, group
 * and constraints through ExpRecordUtils on first use and caches the results. Each row view
 * carries a ViewWrapper tag that caches its child views and points at the record it is bound to.
 * The frequency line is either a one-off date and time or text built from an iCalendar recurrence
 * rule parsed with ical4j. showShort hides the constraints and the recurrence details and leaves
 * only the time part.
 */
package ee.seldedex.walter.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ee.seldedex.walter.android.utils.ExpRecordUtils;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.ExpectedResult;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;

import roboguice.util.Ln;

/**
 * Adapter for expected records.
 */
public class ExpectedRecordsAdapter extends BaseAdapter {

    protected TermFactory termFactory;
    protected LayoutInflater inflater;
    private View.OnClickListener onClickListener;
    /**
     * Read by getView and createFrequencyText.
     */
    private boolean showShort = false;
    /**
     * List order is display order; getView reads items by index.
     */
    private List<ExpectedRecordWrapper> expectedRecords = new ArrayList<ExpectedRecordWrapper>();
    private Context context;
    private DateFormat dateFormat;
    /**
     * Date and time formats follow the device settings at construction time.
     */
    private DateFormat timeFormat;
    /**
     * When set, every bound row is registered with this activity for a context menu.
     */
    private Activity contextMenuProvider;

    public ExpectedRecordsAdapter(final Context context, final TermFactory termFactory) {
	this.inflater = LayoutInflater.from(context);
	this.termFactory = termFactory;
	this.context = context;
	this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    public void setContextMenuProvider(final Activity contextMenuProvider) {
	this.contextMenuProvider = contextMenuProvider;
    }

    public void setOnClickListener(final View.OnClickListener onClickListener) {
	this.onClickListener = onClickListener;
    }

    /**
     * Appends without checking for duplicates and notifies the list once after all records are
     * added.
     */
    public void addAll(final List<ExpectedRecord> expRecords) {
	for (ExpectedRecord rec : expRecords) {
	    expectedRecords.add(new ExpectedRecordWrapper(rec));
	}
	notifyDataSetChanged();
    }

    public void clear() {
	expectedRecords.clear();
	notifyDataSetChanged();
    }

    /**
     * Matches by UUID and removes only the first match; the break also ends the for-each right
     * after the removal, so the loop never advances over the changed list, which would throw
     * ConcurrentModificationException. With no match the list is unchanged but still notified.
     */
    public void remove(final ExpectedRecord expRecord) {
	for (ExpectedRecordWrapper rec : expectedRecords) {
	    if (rec.getExpRecord().getUuid().equals(expRecord.getUuid())) {
		expectedRecords.remove(rec);
		break;
	    }
	}
	notifyDataSetChanged();
    }

    /**
     * Sets whether short view should be shown.
     */
    public final void setShowShort(final boolean showShort) {
	this.showShort = showShort;
    }

    @Override
    public int getCount() {
	return expectedRecords.size();
    }

    @Override
    public ExpectedRecordWrapper getItem(final int position) {
	return expectedRecords.get(position);
    }

    @Override
    public long getItemId(final int position) {
	// The id is the position, so it changes when earlier items are removed.
	return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	View expRecordView = convertView;
	// Recycled rows keep the ViewWrapper tag they got when first inflated, so only new rows need
	// one.
	if (expRecordView == null) {
	    expRecordView = inflater.inflate(R.layout.expected_record_view, null);
	    expRecordView.setTag(new ViewWrapper(expRecordView));
	}
	if (onClickListener != null) {
	    expRecordView.setOnClickListener(onClickListener);
	}
	if (contextMenuProvider != null) {
	    contextMenuProvider.registerForContextMenu(expRecordView);
	}
	ViewWrapper viewWrapper = (ViewWrapper) expRecordView.getTag();
	ExpectedRecordWrapper expRecordWrapper = getItem(position);
	// Points the holder at this position's record, since a recycled row may last have shown
	// another one.
	viewWrapper.setRecordWrapper(expRecordWrapper);
	TextView recordType = viewWrapper.getTypeView();
	RecordType type = expRecordWrapper.getType();
	if (type != null) {
	    recordType.setText(ResourceUtils.getName(context, type));
	}
	TextView recordGroup = viewWrapper.getGroupView();
	RecordGroup group = expRecordWrapper.getGroup();
	if (group != null) {
	    recordGroup.setText(ResourceUtils.getName(context, group));
	}
	if (!showShort) {
	    ViewGroup constraints = viewWrapper.getConstraintsView();
	    // A recycled row still holds the previous record's constraint views, so they are removed
	    // before the new ones are added.
	    constraints.removeAllViews();
	    List<ExpectedResult> constraintList = expRecordWrapper.getConstraints();
	    for (ExpectedResult er : constraintList) {
		View view = createConstraintView(er);
		constraints.addView(view);
	    }
	}
	TextView frequency = (TextView) expRecordView.findViewById(R.id.frequency);
	frequency.setText(createFrequencyText(expRecordWrapper.getExpRecord()));
	return expRecordView;
    }

    /**
     * Builds one constraint row as "min - max unit": a min string "4", max string "7" and a unit
     * named "mmol/l" give "4 - 7 mmol/l". The name is set only when the result has a
     * classificator.
     */
    private View createConstraintView(final ExpectedResult er) {
	View view = inflater.inflate(R.layout.constraints_list_item, null);
	TextView name = (TextView) view.findViewById(R.id.name);
	if (er.getClassificator() != null) {
	    Term group = er.getClassificator();
	    name.setText(ResourceUtils.getName(context, group));
	}
	TextView value = (TextView) view.findViewById(R.id.value);
	StringBuilder sb = new StringBuilder();
	sb.append(er.getMinStr()).append(" - ").append(er.getMaxStr());
	if (er.getUnit() != null) {
	    sb.append(" ").append(er.getUnit().getName());
	}
	value.setText(sb.toString());
	return view;
    }

    /**
     * An empty recurrence means a one-off record, shown as date plus time, or "" without a record
     * time. A rule that fails to parse is logged and gives "". Otherwise the rule's frequency,
     * interval and weekdays are written, followed by the record time.
     */
    private String createFrequencyText(final ExpectedRecord expRecord) {
	String result = "";
	if (TextUtils.isEmpty(expRecord.getRecurrence())) {
	    if (expRecord.getRecordTime() != null) {
		result = dateFormat.format(expRecord.getRecordTime()) + " " + timeFormat.format(expRecord.getRecordTime());
	    } else {
		result = "";
	    }
	} else {
	    Recur recurrence = null;
	    try {
		recurrence = new Recur(expRecord.getRecurrence());
	    } catch (ParseException e) {
		Ln.e(e, "Parse exception occured while parsing recurrence!");
	    }
	    if (recurrence == null) {
		result = "";
	    } else {
		Resources res = context.getResources();
		StringBuilder recurrenceText = new StringBuilder();
		if (!showShort) {
		    int intervalEndRes = 0;
		    if (Recur.HOURLY.equals(recurrence.getFrequency())) {
			recurrenceText.append(res.getString(R.string.frequency_hourly));
			intervalEndRes = R.string.repeat_interval_end_hours;
		    } else if (Recur.DAILY.equals(recurrence.getFrequency())) {
			recurrenceText.append(res.getString(R.string.frequency_daily));
			intervalEndRes = R.string.repeat_interval_end_days;
		    } else if (Recur.WEEKLY.equals(recurrence.getFrequency())) {
			recurrenceText.append(res.getString(R.string.frequency_weekly));
			intervalEndRes = R.string.repeat_interval_end_weeks;
		    } else if (Recur.MONTHLY.equals(recurrence.getFrequency())) {
			recurrenceText.append(res.getString(R.string.frequency_monthly));
			intervalEndRes = R.string.repeat_interval_end_months;
		    } else if (Recur.YEARLY.equals(recurrence.getFrequency())) {
			recurrenceText.append(res.getString(R.string.frequency_yearly));
			intervalEndRes = R.string.repeat_interval_end_years;
		    }
		    // An interval above one adds a phrase: FREQ=DAILY;INTERVAL=3 gives the daily label, ",
		    // ", repeat_every, " 3 " and the day-unit string.
		    if (recurrence.getInterval() > 1) {
			recurrenceText.append(", ").append(res.getString(R.string.repeat_every)).append(' ')
				.append(recurrence.getInterval()).append(' ').append(res.getString(intervalEndRes));
		    }
		    WeekDayList dayList = recurrence.getDayList();
		    if ((dayList != null) && (!dayList.isEmpty())) {
			recurrenceText.append("\n");
			// Writes the days comma-separated, starting a new line before every odd-numbered day
			// after the first: MO, WE, FR, SU give "Mo, We, " then a line break, then "Fr, Su".
			for (int i = 0; i < recurrence.getDayList().size(); i++) {
			    if (i > 0) {
				recurrenceText.append(", ");
				if (i % 2 == 0) {
				    // show only two days per line
				    recurrenceText.append("\n");
				}
			    }
			    if (WeekDay.MO.equals(dayList.get(i))) {
				recurrenceText.append(res.getString(R.string.day1));
			    } else if (WeekDay.TU.equals(dayList.get(i))) {
				recurrenceText.append(res.getString(R.string.day2));
			    } else if (WeekDay.WE.equals(dayList.get(i))) {
				recurrenceText.append(res.getString(R.string.day3));
			    } else if (WeekDay.TH.equals(dayList.get(i))) {
				recurrenceText.append(res.getString(R.string.day4));
			    } else if (WeekDay.FR.equals(dayList.get(i))) {
				recurrenceText.append(res.getString(R.string.day5));
			    } else if (WeekDay.SA.equals(dayList.get(i))) {
				recurrenceText.append(res.getString(R.string.day6));
			    } else if (WeekDay.SU.equals(dayList.get(i))) {
				recurrenceText.append(res.getString(R.string.day7));
			    }
			}
		    }
		}
		// Hourly rules have no single time of day, so no time is added for them. In short mode
		// this part is the whole result and starts with a space.
		if ((expRecord.getRecordTime() != null) && (!Recur.HOURLY.equals(recurrence.getFrequency()))) {
		    recurrenceText.append(" ").append(timeFormat.format(expRecord.getRecordTime()));
		    // show more info on monthly and yearly frequencies
		    if (Recur.MONTHLY.equals(recurrence.getFrequency())) {
			recurrenceText.append(" ").append(
				android.text.format.DateFormat.format("dd", expRecord.getRecordTime()));
		    } else if (Recur.YEARLY.equals(recurrence.getFrequency())) {
			recurrenceText.append(" ").append(
				android.text.format.DateFormat.format("dd-MM", expRecord.getRecordTime()));
		    }
		}
		result = recurrenceText.toString();
	    }
	}
	return result;
    }

    /**
     * Inner class so the lookups use the adapter's term factory. A null lookup result is not
     * cached and is looked up again on the next call.
     */
    protected class ExpectedRecordWrapper {

	private ExpectedRecord expRecord;
	private RecordType type;
	private RecordGroup group;
	private List<ExpectedResult> constraints;

	public ExpectedRecordWrapper(final ExpectedRecord expectedRecord) {
	    this.expRecord = expectedRecord;
	}

	public final ExpectedRecord getExpRecord() {
	    return expRecord;
	}

	public RecordType getType() {
	    if (type == null) {
		type = ExpRecordUtils.findType(termFactory, expRecord);
	    }
	    return type;
	}

	public RecordGroup getGroup() {
	    if (group == null) {
		group = ExpRecordUtils.findGroup(termFactory, expRecord);
	    }
	    return group;
	}

	public List<ExpectedResult> getConstraints() {
	    if (constraints == null) {
		constraints = ExpRecordUtils.findConstraints(termFactory, expRecord);
	    }
	    return constraints;
	}
    }

    /**
     * View holder kept as the row's tag, so each child view is found by findViewById only once per
     * inflated row.
     */
    protected class ViewWrapper {

	private ExpectedRecordWrapper recordWrapper;
	private TextView typeView;
	private TextView groupView;
	private ViewGroup constraintsView;
	private View expRecordView;

	public ViewWrapper(final View expRecordView) {
	    this.expRecordView = expRecordView;
	}

	public final void setExpRecordView(final View expRecordView) {
	    this.expRecordView = expRecordView;
	}

	/**
	 * Returns the record bound by the latest getView for this row, which lets code holding the row
	 * view reach its record through the tag.
	 */
	public ExpectedRecordWrapper getRecordWrapper() {
	    return recordWrapper;
	}

	public void setRecordWrapper(final ExpectedRecordWrapper recordWrapper) {
	    this.recordWrapper = recordWrapper;
	}

	public TextView getTypeView() {
	    if (typeView == null) {
		typeView = (TextView) expRecordView.findViewById(R.id.record_type);
	    }
	    return typeView;
	}

	public TextView getGroupView() {
	    if (groupView == null) {
		groupView = (TextView) expRecordView.findViewById(R.id.record_group);
	    }
	    return groupView;
	}

	public ViewGroup getConstraintsView() {
	    if (constraintsView == null) {
		constraintsView = (ViewGroup) expRecordView.findViewById(R.id.constraints);
	    }
	    return constraintsView;
	}
    }
}
