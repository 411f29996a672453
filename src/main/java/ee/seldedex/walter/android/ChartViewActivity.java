/*
 * Shows a time chart of one record type's stored values over a day, a week or a month around a
 * reference date, with menu items to change the span and step backward or forward. onStart loads
 * the user's preferences and sends a user who has none to the welcome screen. onResume either
 * redraws from a dataset and renderer restored from saved state or starts a background query task.
 * That task's onPostExecute passes the records to createChart, which builds one time series per
 * term and unit, converting values to the preferred unit, and setChartView then places the chart
 * in the container. The date, span, record type, dataset and renderer are the state saved across
 * recreation.
 */
package ee.seldedex.walter.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.tasks.FindDayRecordsTask;
import ee.seldedex.walter.android.tasks.FindMonthRecordsTask;
import ee.seldedex.walter.android.tasks.FindRecordsTask;
import ee.seldedex.walter.android.tasks.FindWeekRecordsTask;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.RecordUtils;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.android.utils.UnitConverterUtil;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.tags.CodingSystem;
import ee.seldedex.walter.tags.Input;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;
import ee.seldedex.walter.tags.Unit;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ChartViewActivity extends RoboActivity {

    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back, one per
     * saved field.
     */
    private static final String BUNDLE_DATE = "DATE";

    private static final String BUNDLE_SERIES_DATASET = "SERIES_DATASET";

    private static final String BUNDLE_SERIES_RENDERER = "SERIES_RENDERER";

    private static final String BUNDLE_RECORD_TYPE = "RECORD_TYPE";

    /**
     * Values for nrOfDays. They are only compared and switched on; no date arithmetic uses the
     * numbers themselves.
     */
    private static final int DAY = 1;

    private static final int WEEK = 7;

    private static final int MONTH = 31;

    private static final String BUNDLE_NR_OF_DAYS = "NR_OF_DAYS";

    /**
     * Colors from resources, indexed by series position in createChart, so the i-th series gets
     * the i-th color.
     */
    private int[] seriesColors;

    @InjectView(R.id.chart)
    private ViewGroup chart;

    @Inject
    private SharedPreferences prefs;

    private UserPreference userPrefs;

    /**
     * Month names indexed by the zero-based Calendar.MONTH value in updateTitle.
     */
    private String[] months;

    private Resources resources;

    /**
     * Current span. It picks the task class in update, the calendar field rolled in
     * onOptionsItemSelected, the title format and the x-axis label pattern.
     */
    private int nrOfDays = WEEK;

    /**
     * Reference date whose time is handed to each query task; the task class decides the span
     * around it.
     */
    private Calendar date;

    /**
     * Stays null until a chart is first installed; onResume uses null to decide between building a
     * chart and repainting the existing one.
     */
    private GraphicalView chartView;

    /**
     * Latest query task started; update cancels it if it is still running before starting another.
     */
    private FindRecordsTask createChartTask;

    private RecordType recordType;

    private boolean showTips = false;

    /**
     * Set true in onStop and false in onRestart and onRestoreInstanceState, so TipsUtils is asked
     * only when the activity starts fresh, not after a restart or recreation.
     */
    private boolean checkToShowTips = true;

    /**
     * Data of the last drawn chart, kept so it can be saved and reused without querying again.
     */
    private XYMultipleSeriesDataset seriesDataset;

    private XYMultipleSeriesRenderer seriesRenderer;

    private TermFactory termFactory;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chart_view_activity);

        resources = getResources();

        months = resources.getStringArray(R.array.months);

        ((TextView) findViewById(android.R.id.title)).setGravity(Gravity.CENTER_HORIZONTAL);

        // The reference date starts at the current moment.
        date = new GregorianCalendar();

        seriesColors = getResources().getIntArray(R.array.series_colors);

        termFactory = TermFactoryManager.getTermFactory();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored user id; the preference lookup below filters on it.
        String userId = prefs.getString("user_id", null);

        DatabaseHelper helper = HelperManager.getHelper(this);

        try {
            UserPreferenceDao userPrefDao = helper.getUserPreferenceDao();
            QueryBuilder<UserPreference, String> qb = userPrefDao.queryBuilder();
            qb.where().eq("user_id", userId);
            // queryForFirst yields null when no row matches, which leads to the welcome screen
            // below.
            userPrefs = userPrefDao.queryForFirst(qb.prepare());

        } catch (SQLException e) {
            // On a query failure userPrefs keeps its earlier value, which is null on the first
            // start.
            Ln.e(e, "Could not get user preferences.");

        } finally {
            // Runs on both the success and failure paths, pairing with the getHelper call above.
            HelperManager.release();
        }

        // Without preferences the user is sent to the welcome screen and this activity closes.
        if (userPrefs == null) {
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeIntent);
            finish();

        } else if (checkToShowTips) {
            showTips = TipsUtils.shouldShowTips(this, prefs);

        } else {
            showTips = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putInt(BUNDLE_NR_OF_DAYS, nrOfDays);
        icicle.putSerializable(BUNDLE_DATE, date);
        // The dataset and renderer are saved so a recreated activity can redraw in onResume
        // without a new query.
        icicle.putSerializable(BUNDLE_SERIES_DATASET, seriesDataset);
        icicle.putSerializable(BUNDLE_SERIES_RENDERER, seriesRenderer);
        icicle.putSerializable(BUNDLE_RECORD_TYPE, recordType);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        date = (Calendar) icicle.getSerializable(BUNDLE_DATE);
        nrOfDays = icicle.getInt(BUNDLE_NR_OF_DAYS);
        seriesDataset = (XYMultipleSeriesDataset) icicle.getSerializable(BUNDLE_SERIES_DATASET);
        seriesRenderer = (XYMultipleSeriesRenderer) icicle.getSerializable(BUNDLE_SERIES_RENDERER);
        recordType = (RecordType) icicle.getSerializable(BUNDLE_RECORD_TYPE);
        // This runs after onStart, so it overrides the tip decision made there and a restored
        // activity shows no tip.
        showTips = false;
        checkToShowTips = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // A record type restored from state takes priority over the intent extra.
        if (recordType == null) {
            recordType = (RecordType) getIntent().getSerializableExtra(Extras.EXTRA_RECORD_TYPE);

            if (recordType == null) {
                Ln.e("Record type extra is missing.");
                finish();
                return;
            }
        }

        // The chart view is null in a new instance. If restored data exists it is drawn directly;
        // otherwise a week query is started for the date.
        if (chartView == null) {

            if (seriesDataset != null && seriesRenderer != null) {
                setChartView(new ChartWrapper(seriesDataset, seriesRenderer));

            } else {
                createChartTask = new CreateWeekRecordsChart(this, recordType);
                createChartTask.execute(date.getTime());
            }

        } else {
            // When returning to a live instance that already has a chart, it is only redrawn.
            chartView.repaint();
        }

        if (showTips) {
            TipsUtils.showLongTip(this, R.string.toast_tip_chart_view_1);
        }

        updateTitle();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();
        checkToShowTips = true;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        super.onRestart();
        checkToShowTips = false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart_view_options, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays 0 for the span choices and for today, so only forward and back move the date.
        int incrementation = 0;

        switch (item.getItemId()) {

        case R.id.option_one_day:
            nrOfDays = DAY;
            break;

        case R.id.option_one_week:
            nrOfDays = WEEK;
            break;

        case R.id.option_one_month:
            nrOfDays = MONTH;
            break;

        case R.id.option_today:
            nrOfDays = DAY;
            // Today resets both the span to one day and the date to now.
            date = new GregorianCalendar();
            break;

        case R.id.option_forward:
            incrementation = 1;
            break;

        case R.id.option_back:
            incrementation = -1;
            break;

        default:
            // Unhandled items go to the superclass and do not trigger update.
            return super.onOptionsItemSelected(item);
        }

        if (incrementation != 0) {
            // A copy is changed so the result can still be compared against the old date below.
            Calendar newDate = new GregorianCalendar();
            newDate.setTime(date.getTime());

            if (nrOfDays == DAY) {
                // roll changes one field without carrying into larger fields. Rolling forward from
                // the last day of the year therefore lands on day one of the same year.
                newDate.roll(Calendar.DAY_OF_YEAR, incrementation);
            } else if (nrOfDays == WEEK) {
                newDate.roll(Calendar.WEEK_OF_YEAR, incrementation);
            } else {
                // Any span other than a day or a week steps by months.
                newDate.roll(Calendar.MONTH, incrementation);
            }

            // A forward roll that ended earlier than the old date has wrapped inside the year.
            // Rolling the month forward from December gives January of the same year, before date,
            // so the year is raised by one.
            if (incrementation > 0 && newDate.before(date)) {
                newDate.roll(Calendar.YEAR, 1);
            }

            // The mirror case: a backward roll that ended later than the old date has wrapped, so
            // the year is lowered by one.
            if (incrementation < 0 && newDate.after(date)) {
                newDate.roll(Calendar.YEAR, -1);
            }

            date = newDate;
        }

        // Runs for every handled item, including span changes that leave the date as it was.
        update();

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item is enabled first so the previously chosen span becomes selectable again.
            // Then only the current span's item is disabled and the forward and back titles get
            // that span's wording.
            item.setEnabled(true);

            switch (item.getItemId()) {

            case R.id.option_one_day:
                if (nrOfDays == DAY) {
                    item.setEnabled(false);
                    setTitles(menu, R.string.option_next_day, R.string.option_previous_day);
                }
                break;

            case R.id.option_one_week:
                if (nrOfDays == WEEK) {
                    item.setEnabled(false);
                    setTitles(menu, R.string.option_next_week, R.string.option_previous_week);
                }
                break;

            case R.id.option_one_month:
                if (nrOfDays == MONTH) {
                    item.setEnabled(false);
                    setTitles(menu, R.string.option_next_month, R.string.option_previous_month);
                }
                break;
            default:
                break;
            }
        }

        return true;
    }

    /**
     * Finds the forward and back items by id in the same menu and retitles them.
     */
    private void setTitles(Menu menu, int forwardRes, int previousRes) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.option_forward) {
                item.setTitle(forwardRes);

            } else if (item.getItemId() == R.id.option_back) {
                item.setTitle(previousRes);
            }
        }
    }

    private void update() {

        // Only a running task is cancelled. A cancelled AsyncTask does not call onPostExecute, so
        // an older query finishing late cannot replace the newer chart.
        if (createChartTask != null && AsyncTask.Status.RUNNING.equals(createChartTask.getStatus())) {
            createChartTask.cancel(true);
        }

        // Each span has its own task subclass, whose onPostExecute draws the result.
        switch (nrOfDays) {
        case DAY:
            createChartTask = new CreateDayRecordsChart(this, recordType);
            break;
        case WEEK:
            createChartTask = new CreateWeekRecordsChart(this, recordType);
            break;
        case MONTH:
            createChartTask = new CreateMonthRecordsChart(this, recordType);
            break;
        }

        // The title changes at once, before the query returns.
        updateTitle();

        createChartTask.execute(date.getTime());
    }

    private void updateTitle() {
        // Uses the date format from the device settings.
        DateFormat format = android.text.format.DateFormat.getDateFormat(this);

        if (nrOfDays == DAY) {
            setTitle(format.format(date.getTime()));

        } else if (nrOfDays == WEEK) {
            Calendar beginning = new GregorianCalendar();
            beginning.setTime(date.getTime());
            // Moves to the Monday of the date's week as the calendar defines weeks, so which
            // Monday is chosen depends on the calendar's first day of week.
            beginning.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            Calendar end = new GregorianCalendar();
            end.setTime(beginning.getTime());
            // Six days after Monday is Sunday, in the next year for a week crossing New Year.
            end.add(Calendar.DATE, 6);

            StringBuilder title = new StringBuilder();
            title.append(format.format(beginning.getTime()));
            title.append(" - ");
            title.append(format.format(end.getTime()));

            setTitle(title);

        } else if (nrOfDays == MONTH) {
            // Needs twelve names in January-first order, since Calendar.MONTH runs from 0 to 11.
            setTitle(months[date.get(Calendar.MONTH)]);
        }
    }

    private void setChartView(ChartWrapper chartWrapper) {
        String dateFormat = null;

        // A one-day chart labels the x axis with times of day; longer spans label it with dates.
        if (nrOfDays == DAY) {
            SimpleDateFormat format = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(this);
            dateFormat = format.toPattern();

        } else {
            SimpleDateFormat format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(this);
            dateFormat = format.toPattern();
        }

        // Kept in fields so onSaveInstanceState can store them.
        seriesDataset = chartWrapper.getSeriesDataset();
        seriesRenderer = chartWrapper.getSeriesRenderer();

        chartView = ChartFactory.getTimeChartView(this, seriesDataset, seriesRenderer, dateFormat);
        // Clears the container so it only ever holds the new chart.
        chart.removeAllViews();
        chart.addView(chartView);
    }

    private ChartWrapper createChart(List<Record> records) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        float scale = resources.getDisplayMetrics().density;
        // The 12 dp text size is converted to pixels; with a density of 1.5 it becomes 18 px.
        float textsize = 12 * scale;

        String title = recordType.getName();

        renderer.setChartTitle(title);
        renderer.setAxesColor(Color.WHITE);
        renderer.setLabelsColor(Color.WHITE);

        renderer.setChartValuesTextSize(textsize);
        renderer.setAxisTitleTextSize(textsize);
        renderer.setLabelsTextSize(textsize);
        renderer.setYLabels(10);
        renderer.setLegendTextSize(textsize);
        renderer.setShowGrid(true);
        renderer.setChartTitleTextSize(textsize);
        // Point values are printed only when there are fewer than 20 records. The count is of
        // records, not of plotted points.
        renderer.setDisplayChartValues(records.size() < 20);
        renderer.setBackgroundColor(Color.BLACK);

        // Series keyed by the term UUID followed by the unit UUID, so one measurement stored in
        // two units forms two series.
        Map<String, TimeSeries> seriesMap = new HashMap<String, TimeSeries>();

        for (Record record : records) {
            List<RecordValue> values = RecordUtils.findRecordValues(termFactory, record);
            Map<Term, Unit> prefUnit = new HashMap<Term, Unit>();

            for (RecordValue value : values) {

                Unit unit = null;

                if (prefUnit.containsKey(value.getClassificator())) {
                    unit = prefUnit.get(value.getClassificator());

                } else {
                    Input input = (Input) termFactory.getTerm(value.getClassificator().getUuid());
                    String unitUuid;

                    // The unit is chosen in this order: the user's unit for the input's unit group
                    // when it is set and non-empty, then the metric or imperial default according
                    // to the user's preference.
                    if (userPrefs.getUnits() != null && userPrefs.getUnits().containsKey(input.getUnitGroup().getUuid())
                            && !"".equals(userPrefs.getUnits().get(input.getUnitGroup().getUuid()))) {
                        unitUuid = userPrefs.getUnits().get(input.getUnitGroup().getUuid());

                    } else if (userPrefs.isMetricSystem()) {
                        unitUuid = input.getDefaultMetricUnit();

                    } else {
                        unitUuid = input.getDefaultImperialUnit();
                    }

                    // With no unit UUID the preferred unit stays null and the value is plotted
                    // unconverted.
                    if (unitUuid != null) {
                        unit = (Unit) termFactory.getTerm(unitUuid);
                    }
                }

                double amount = 0;
                boolean converted = false;

                // Conversion happens only when the value has a stored unit and a preferred unit
                // was found.
                if (value.getUnit() != null && unit != null) {
                    try {
                        double dValue = Double.parseDouble(value.getValue());
                        Term c = value.getClassificator();

                        // For blood sugar and cholesterol a conversion happens only when the units
                        // differ. When they match, converted stays false and the raw value is
                        // plotted under its own unit.
                        if (TermFactory.BLOOD_SUGAR_LEVEL_UUID.equals(c.getUuid())) {
                            if (!value.getUnit().getUuid().equals(unit.getUuid())) {
                                // fromMgDl is true when the stored unit is mg/dL. The code passed
                                // on is then the preferred unit's; otherwise it is the stored
                                // unit's.
                                boolean fromMgDl = "mg/dL".equals(value.getUnit().findCode(CodingSystem.UCUM));
                                amount = UnitConverterUtil.convertGlucoseInMgDl(dValue, fromMgDl, !fromMgDl ? value
                                        .getUnit().findCode(CodingSystem.UCUM) : unit.findCode(CodingSystem.UCUM), 2);
                                converted = true;
                            }

                        } else if (TermFactory.CHOLESTEROL_HDL_UUID.equals(c.getUuid())
                                || TermFactory.CHOLESTEROL_LDL_UUID.equals(c.getUuid())
                                || TermFactory.CHOLESTEROL_TOTAL_UUID.equals(c.getUuid())) {
                            if (!value.getUnit().getUuid().equals(unit.getUuid())) {
                                boolean fromMgDl = "mg/dL".equals(value.getUnit().findCode(CodingSystem.UCUM));
                                amount = UnitConverterUtil.convertCholesterolInMgDl(dValue, fromMgDl, !fromMgDl ? value
                                        .getUnit().findCode(CodingSystem.UCUM) : unit.findCode(CodingSystem.UCUM), 2);
                                converted = true;
                            }

                        } else {
                            // All other terms go through the general converter even when both
                            // units are the same.
                            amount = UnitConverterUtil.convert(dValue, value.getUnit().findCode(CodingSystem.UCUM), unit
                                    .findCode(CodingSystem.UCUM), 2);
                            converted = true;
                        }

                    } catch (Exception e) {
                        // Any failure, including an unparsable value, leaves converted false, so
                        // the raw value is tried in its stored unit.
                        Ln.e(e, "Whoops. Cannot convert.");
                    }
                }

                StringBuilder id = new StringBuilder(value.getClassificator().getUuid());

                if (value.getUnit() != null) {
                    if (converted) {
                        // converted is only true when unit is non-null, so this append is reached
                        // with a unit present.
                        id.append(unit.getUuid());
                    } else {
                        id.append(value.getUnit().getUuid());
                    }
                }

                TimeSeries series = seriesMap.get(id.toString());

                if (series == null) {
                    // The series title is the term name, followed by the name of the unit the
                    // values are shown in.
                    StringBuilder seriesTitle = new StringBuilder(ResourceUtils.getName(this, value.getClassificator()));

                    if (value.getUnit() != null) {
                        if (converted) {
                            seriesTitle.append(" ").append(ResourceUtils.getName(this, unit));
                        } else {
                            seriesTitle.append(" ").append(ResourceUtils.getName(this, value.getUnit()));
                        }
                    }

                    series = new TimeSeries(seriesTitle.toString());
                    seriesMap.put(id.toString(), series);
                }

                try {
                    if (converted) {
                        series.add(record.getTimestamp(), amount);

                    } else {
                        // Values without a unit and unconverted values are parsed here as they are
                        // stored.
                        series.add(record.getTimestamp(), Double.parseDouble(value.getValue()));
                    }

                } catch (NumberFormatException e) {
                    // An unparsable value is logged and skipped; its series may already have been
                    // created.
                    Ln.e(e, "Could not parse record" + record.getUuid() + " value.");
                }
            }
        }

        // HashMap gives no fixed iteration order, so which color a series gets can vary.
        List<TimeSeries> series = new ArrayList<TimeSeries>(seriesMap.values());

        for (int i = 0; i < series.size(); i++) {
            TimeSeries s = series.get(i);
            XYSeriesRenderer r = new XYSeriesRenderer();

            r.setPointStyle(PointStyle.CIRCLE);
            r.setFillBelowLine(false);
            r.setColor(seriesColors[i]);

            // Each axis bound moves only when a series lies beyond it, and then gets a margin of
            // 2. On the time axis the values are in milliseconds, so that margin is 2 ms.
            if (renderer.getYAxisMax() < s.getMaxY()) {
                renderer.setYAxisMax(s.getMaxY() + 2);
            }

            if (renderer.getYAxisMin() > s.getMinY()) {
                renderer.setYAxisMin(s.getMinY() - 2);
            }

            if (renderer.getXAxisMax() < s.getMaxX()) {
                renderer.setXAxisMax(s.getMaxX() + 2);
            }

            if (renderer.getXAxisMin() > s.getMinX()) {
                renderer.setXAxisMin(s.getMinX() - 2);
            }

            dataset.addSeries(s);
            renderer.addSeriesRenderer(r);
        }

        return new ChartWrapper(dataset, renderer);
    }

    /**
     * Pairs a dataset with its renderer so createChart can hand both to setChartView as one value.
     */
    protected class ChartWrapper {

        private XYMultipleSeriesDataset seriesDataset;

        private XYMultipleSeriesRenderer seriesRenderer;

        public ChartWrapper(XYMultipleSeriesDataset seriesDataset, XYMultipleSeriesRenderer seriesRenderer) {
            this.seriesDataset = seriesDataset;
            this.seriesRenderer = seriesRenderer;
        }

        public final XYMultipleSeriesDataset getSeriesDataset() {
            return seriesDataset;
        }

        public final XYMultipleSeriesRenderer getSeriesRenderer() {
            return seriesRenderer;
        }
    }

    protected class CreateMonthRecordsChart extends FindMonthRecordsTask {

        public CreateMonthRecordsChart(Context context, Term... tags) {
            super(context, tags);
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(List<Record> records) {

            // onPostExecute runs on the UI thread. With no records the container is emptied and
            // seriesDataset cleared, so the empty result is not saved and a recreated activity
            // queries again.
            if (records.size() > 0) {
                ChartWrapper chartWrapper = createChart(records);
                setChartView(chartWrapper);

            } else {
                chart.removeAllViews();
                seriesDataset = null;
            }
        }
    }

    protected class CreateWeekRecordsChart extends FindWeekRecordsTask {

        public CreateWeekRecordsChart(Context context, Term... tags) {
            super(context, tags);
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(List<Record> records) {

            // Same handling as the month task, for the week query.
            if (records.size() > 0) {
                ChartWrapper chartWrapper = createChart(records);
                setChartView(chartWrapper);

            } else {
                chart.removeAllViews();
                seriesDataset = null;
            }
        }
    }

    protected class CreateDayRecordsChart extends FindDayRecordsTask {

        public CreateDayRecordsChart(Context context, Term... tags) {
            super(context, tags);
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(List<Record> records) {

            // Same handling as the month task, for the one-day query.
            if (records.size() > 0) {
                ChartWrapper chartWrapper = createChart(records);
                setChartView(chartWrapper);

            } else {
                chart.removeAllViews();
                seriesDataset = null;
            }
        }
    }
}
