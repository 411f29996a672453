/*
 * Collects one record from the user and stores it. onStart loads the user and their preferences,
 * or sends them to WelcomeActivity. onResume resolves the record group and type from intent
 * extras, saved state or chooser activities started for a result, then configureActivity builds
 * the inputs for that type. The date and time pickers and the measurement broadcast receiver all
 * edit one shared Calendar, and the receiver also fills the input fields. On save, a Record is
 * built from type and group classifier values plus the input values and is created through the
 * record DAO.
 */
package ee.seldedex.walter.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.adapter.RecordGroupsAdapter;
import ee.seldedex.walter.android.api.MeasurementIntent;
import ee.seldedex.walter.android.api.MeasurementValue;
import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.android.utils.SortUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class AddRecordActivity extends RoboActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    /**
     * Keys shared by onSaveInstanceState and onRestoreInstanceState; each saved value must be read
     * back under the same key.
     */
    private static final String BUNDLE_RECORD_TYPE = "record_type";
    private static final String BUNDLE_RECORD_GROUP = "record_group";
    private static final String BUNDLE_SELECTED_GROUP = "selected_group";
    private static final String BUNDLE_RECORD_TIME = "record_time";
    private static final String BUNDLE_INPUT_VALUES = "input_values";
    private static final String BUNDLE_INPUT_UNITS = "input_units";
    /**
     * Request codes that tell onActivityResult which chooser activity returned.
     */
    private static final int REQUEST_CHOOSE_GROUP = 0;
    private static final int REQUEST_CHOOSE_TYPE = 1;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private SharedPreferences prefs;

    @InjectView(R.id.time_button)
    private Button timeBtn;

    @InjectView(R.id.date_button)
    private Button dateBtn;

    @InjectView(R.id.inputs_list)
    private InputsView inputsView;

    @InjectView(R.id.comments_group)
    private ViewGroup commentsGroup;

    @InjectView(R.id.comments_textbox)
    private EditText commentsTextBox;

    @InjectView(R.id.alarm_chkbox)
    private CheckBox alarmChkBox;

    @InjectView(R.id.save_button)
    private Button saveButton;

    @InjectView(R.id.cancel_button)
    private Button cancelButton;

    @InjectView(R.id.inport_measurement)
    private ImageButton inportButton;

    private DatePickerDialog datePicker;

    private TimePickerDialog timePicker;

    private RecordType recordType;

    private RecordGroup recordGroup;

    private Calendar time;

    private User user;

    private TermFactory termFactory;

    @InjectView(R.id.record_group_spinner)
    private Spinner recordGroupSpinner;

    @InjectView(R.id.record_group_text)
    private TextView recordGroupText;

    private RecordGroupsAdapter groupsAdapter;

    /**
     * Spinner position that configureActivity applies only when the child group list has more
     * entries than this. It defaults to 1, so with a single child group no selection is set. It is
     * overwritten from saved state.
     */
    private int selectGroup = 1;

    @InjectView(R.id.record_type_text)
    private TextView recordTypeText;

    /**
     * Set by configureActivity from the services matching the current record type; the import
     * button reads it.
     */
    private List<ResolveInfo> plugins;

    /**
     * Input values restored from saved state; each onResume applies them to inputsView again,
     * because this field is never cleared.
     */
    private HashMap<String, String> inputValues;

    private HashMap<String, String> inputUnits;

    private UserPreference userPrefs;

    /**
     * Registered in onStart only when a user was found, and unregistered in onStop. It copies the
     * values and units of a measurement broadcast into the inputs, and can also move the record
     * time.
     */
    private BroadcastReceiver measurementReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            List<MeasurementValue> values = (List<MeasurementValue>) intent
                    .getSerializableExtra(MeasurementIntent.EXTRA_MEASUREMENT_VALUES);
            // A broadcast without a value list still passes empty maps on, and can still update
            // the date.
            if (values == null) {
                values = new ArrayList<MeasurementValue>();
            }

            HashMap<String, String> valuesMap = new HashMap<String, String>();
            HashMap<String, String> unitsMap = new HashMap<String, String>();

            // Maps are keyed by tag, so when a tag repeats, the last value and unit win.
            for (MeasurementValue value : values) {

                Ln.d("Received %s %s %s", value.getTag(), value.getValue(), value.getUnit());

                valuesMap.put(value.getTag(), value.getValue());
                unitsMap.put(value.getTag(), value.getUnit());
            }

            inputsView.restoreInputValues(valuesMap);
            inputsView.restoreInputUnits(unitsMap);

            // The date extra is optional; time changes only when it is present.
            Date date = (Date) intent.getSerializableExtra(MeasurementIntent.EXTRA_MEASUREMENT_DATE);
            if (date != null) {
                time.setTime(date);
                updateDateButtonText();
            }
        }
    };

    /**
     * showTips is decided once per start. shouldShowTips is true on creation and after onStop,
     * onResume consumes it, and a state restore forces both to false.
     */
    private boolean showTips = false;

    private boolean shouldShowTips = true;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_record_activity);
        // The term factory resolves groups and types from UUIDs and lists the child groups of a
        // group.
        termFactory = TermFactoryManager.getTermFactory();

        // Initialize current date and time
        time = Calendar.getInstance();

        // Initialize date and time picker dialogs
        datePicker = new DatePickerDialog(this, this, time.get(Calendar.YEAR), time
                .get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        // The last argument selects a 24-hour picker. Both pickers begin at the current time and
        // are refreshed from time in onClick before they are shown.
        timePicker = new TimePickerDialog(this, this, time.get(Calendar.HOUR_OF_DAY), time
                .get(Calendar.MINUTE), true);

        timeBtn.setOnClickListener(this);
        dateBtn.setOnClickListener(this);

        // Shows the initial today label and the current time before any selection is made.
        updateDateButtonText();

        groupsAdapter = new RecordGroupsAdapter(this, android.R.layout.simple_spinner_item,
                android.R.layout.simple_spinner_dropdown_item);

        recordGroupSpinner.setAdapter(groupsAdapter);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        inportButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {

        // Get user info
        super.onStart();
        // A missing or empty user id ends this screen and opens WelcomeActivity instead.
        String userId = prefs.getString("user_id", null);

        if (TextUtils.isEmpty(userId)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        // The helper is taken and released in finally on every pass; saveNewEvent uses the same
        // pairing.
        DatabaseHelper helper = HelperManager.getHelper(AddRecordActivity.this);

        try {

            user = helper.getUserDao().queryForId(userId);

            UserPreferenceDao prefsDao = helper.getUserPreferenceDao();

            QueryBuilder<UserPreference, String> builder = prefsDao.queryBuilder();
            // Takes the first preference row for this user. userPrefs stays null when there is
            // none or the query fails.
            builder.where().eq("user_id", userId);

            userPrefs = prefsDao.queryForFirst(builder.prepare());

        } catch (SQLException e) {
            Ln.e(e, "Could not get user info.");
        } finally {
            HelperManager.release();
        }

        // user is null when the id has no row or the query threw, which was only logged.
        if (user == null) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else {
            inputsView.setUserPrefs(userPrefs);

            // Cancel notification if exists
            int notificationId = getIntent().getIntExtra(
                    Extras.EXTRA_NOTIFICATION_ID, -1);
            if (notificationId != -1) {
                notificationManager.cancel(notificationId);
            }

            IntentFilter filter = new IntentFilter(MeasurementIntent.ACTION_MEASUREMENT);
            registerReceiver(measurementReceiver, filter);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putSerializable(BUNDLE_RECORD_TYPE, recordType);
        icicle.putSerializable(BUNDLE_RECORD_GROUP, recordGroup);
        // The spinner position is stored here and comes back as selectGroup for the next
        // configureActivity.
        icicle.putInt(BUNDLE_SELECTED_GROUP, recordGroupSpinner.getSelectedItemPosition());
        icicle.putSerializable(BUNDLE_RECORD_TIME, (GregorianCalendar) time);
        icicle.putSerializable(BUNDLE_INPUT_VALUES, inputsView.getInputValuesMap());
        icicle.putSerializable(BUNDLE_INPUT_UNITS, inputsView.getInputUnitsMap());
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        recordType = (RecordType) icicle.getSerializable(BUNDLE_RECORD_TYPE);
        recordGroup = (RecordGroup) icicle.getSerializable(BUNDLE_RECORD_GROUP);
        // onRestoreInstanceState runs after onStart and before onResume, so these fields are in
        // place when onResume checks them.
        selectGroup = icicle.getInt(BUNDLE_SELECTED_GROUP);
        time = (GregorianCalendar) icicle.getSerializable(BUNDLE_RECORD_TIME);
        inputValues = (HashMap<String, String>) icicle.getSerializable(BUNDLE_INPUT_VALUES);
        inputUnits = (HashMap<String, String>) icicle.getSerializable(BUNDLE_INPUT_UNITS);
        // Tips are not shown again when the activity is recreated from saved state.
        showTips = false;
        shouldShowTips = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The receiver is not registered when onStart returned early, and unregisterReceiver
        // throws in that case, so the exception is swallowed.
        try {
            unregisterReceiver(measurementReceiver);
        } catch (Exception e) {
        }

        // The next start checks the tips setting afresh.
        shouldShowTips = true;
    }

    @Override
    protected void onResume() {

        // Get selected record type and group
        // Show appropriate selection activity if necessary
        super.onResume();

        // Only the first onResume after a start asks TipsUtils; later resumes, such as returning
        // from a chooser, keep tips off.
        if (shouldShowTips) {
            showTips = TipsUtils.shouldShowTips(this, prefs);
        } else {
            showTips = false;
        }
        shouldShowTips = false;

        // An object extra wins over a UUID string. When both are absent, the field keeps its value
        // from saved state or from onActivityResult.
        RecordGroup intentGroup = (RecordGroup) getIntent().getSerializableExtra(
                Extras.EXTRA_RECORD_GROUP);
        RecordType intentType = (RecordType) getIntent().getSerializableExtra(
                Extras.EXTRA_RECORD_TYPE);

        String intentGroupUUID = getIntent().getStringExtra(Extras.EXTRA_RECORD_GROUP_UUID);
        String intentTypeUUID = getIntent().getStringExtra(Extras.EXTRA_RECORD_TYPE_UUID);

        if (intentGroup != null) {
            recordGroup = intentGroup;
        } else if (!TextUtils.isEmpty(intentGroupUUID)) {
            recordGroup = termFactory.getRecordGroup(intentGroupUUID);
        }

        if (intentType != null) {
            recordType = intentType;
        } else if (!TextUtils.isEmpty(intentTypeUUID)) {
            recordType = termFactory.getRecordType(intentTypeUUID);
        }

        // The choosers run one at a time, group first and then type. onActivityResult stores each
        // result before onResume runs again, so the next resume moves on to the next step.
        if (recordGroup == null) {
            Intent intent = new Intent(this, ChooseGroupActivity.class);
            intent.putExtra(Extras.EXTRA_SHOW_TIPS, showTips);
            startActivityForResult(intent, REQUEST_CHOOSE_GROUP);
        } else if (recordType == null) {
            Intent intent = new Intent(this, ChooseTypeActivity.class);
            intent.putExtra(Extras.EXTRA_SHOW_TIPS, showTips);
            startActivityForResult(intent, REQUEST_CHOOSE_TYPE);
        } else {
            // The form is built only once both group and type are known.
            configureActivity();
            if (showTips) {
                TipsUtils.showLongTip(this, R.string.toast_tip_add_extra_record_2);
                TipsUtils.showLongTip(this, R.string.toast_tip_add_extra_record_3);
                TipsUtils.showLongTip(this, R.string.toast_tip_add_extra_record_4);
            }
        }
        updateDateButtonText();

        // In the configure branch the inputs already exist when the saved values are applied.
        if (inputValues != null) {
            inputsView.restoreInputValues(inputValues);
        }

        if (inputUnits != null) {
            inputsView.restoreInputUnits(inputUnits);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than OK, for example backing out of a chooser, closes this screen too.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CHOOSE_GROUP:

                recordGroup = (RecordGroup) data
                        .getSerializableExtra(Extras.EXTRA_RECORD_GROUP);

                // A chooser that returns OK without the extra also ends the activity.
                if (recordGroup == null) {
                    Ln.e("Record  group extra is missing.");
                    finish();
                }

                break;
            case REQUEST_CHOOSE_TYPE:
                recordType = (RecordType) data.getSerializableExtra(Extras.EXTRA_RECORD_TYPE);
                if (recordType == null) {
                    Ln.e("Record type extra is missing.");
                    finish();
                }
                break;
            }
        } else {
            finish();
        }

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // The chosen day, at hour 0 and minute 0, is compared with now, while the seconds still
        // come from now. If now is 10:00 on day D, picking D gives 00:00 on D, which is not after
        // now and is accepted; picking D+1 is rejected with a toast.
        Calendar now = new GregorianCalendar();
        Calendar date = new GregorianCalendar();

        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);

        if (date.after(now)) {
            showMessage(R.string.toast_future_date);
        } else {
            // Only the date fields change; the chosen time of day in time is kept.
            time.set(Calendar.YEAR, year);
            time.set(Calendar.MONTH, month);
            time.set(Calendar.DAY_OF_MONTH, day);
        }

        // The button is refreshed in both branches.
        updateDateButtonText();
    }

    @Override
    public void onTimeSet(TimePicker view, int h, int m) {
        time.set(Calendar.HOUR_OF_DAY, h);
        time.set(Calendar.MINUTE, m);

        updateDateButtonText();
    }

    private void configureActivity() {

        // When the chosen group has children, a sorted spinner lets the user pick a subgroup;
        // otherwise the group name is shown as plain text.
        List<RecordGroup> groups = termFactory.getChildRecordGroups(recordGroup);

        if (groups != null && !groups.isEmpty()) {

            SortUtils.sortGroups(groups);

            // The adapter is cleared first, because onResume can run this method many times.
            groupsAdapter.clear();
            groupsAdapter.addAll(groups);

            if (groups.size() > selectGroup) {
                recordGroupSpinner.setSelection(selectGroup);
            }

            recordGroupSpinner.setVisibility(View.VISIBLE);
            recordGroupText.setVisibility(View.GONE);
        } else {
            recordGroupText.setText(ResourceUtils.getName(this, recordGroup));
            recordGroupSpinner.setVisibility(View.GONE);
            recordGroupText.setVisibility(View.VISIBLE);
        }

        recordTypeText.setText(ResourceUtils.getName(this, recordType));

        // The input fields come from the record type and are rebuilt on every call.
        inputsView.setInputs(recordType.getInputs());

        if (recordType.isCommentingEnabled()) {
            commentsGroup.setVisibility(View.VISIBLE);
        } else {
            commentsGroup.setVisibility(View.GONE);
        }

        // The import button is shown only if at least one plugin service matches this type.
        plugins = findAllPlugins(recordType);

        if (plugins.size() > 0) {
            inportButton.setVisibility(View.VISIBLE);
        } else {
            inportButton.setVisibility(View.GONE);
        }

    }

    private void updateDateButtonText() {

        Calendar now = new GregorianCalendar();
        // Uses the day-of-year difference: with now on day 45 and time on day 44, days is 1 and
        // the label reads yesterday. Negative values and values above 1 fall to the formatted
        // date.
        int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
        // A date in another year is never shown as today or yesterday
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
            // Across a year boundary, such as December 31 seen on January 1, the full date is
            // shown instead.
            days = -1;
        }

        switch (days) {
        case 0:
            dateBtn.setText(R.string.date_today);
            break;
        case 1:
            dateBtn.setText(R.string.date_yesterday);
            break;
        default:
            dateBtn.setText(DateFormat.getDateFormat(this).format(time.getTime()));
            break;
        }

        // The time label is always set, in the locale's time format.
        timeBtn.setText(DateFormat.getTimeFormat(this).format(time.getTime()));
    }

    private void showMessage(int resourceId) {
        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {

        // The activity finishes only after a successful save; on failure it stays open so the user
        // can correct the inputs.
        if (view.equals(saveButton)) {

            if (saveNewEvent()) {
                Toast.makeText(this, R.string.toast_record_saved, Toast.LENGTH_SHORT).show();
                finish();
            }

        } else if (view.equals(cancelButton)) {
            finish();
        } else if (view.equals(timeBtn)) {
            // The pickers are synced first, because time may have changed through restore, a
            // broadcast or the other picker.
            timePicker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
            timePicker.show();
        } else if (view.equals(dateBtn)) {
            datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time
                    .get(Calendar.DAY_OF_MONTH));
            datePicker.show();
        } else if (view.equals(inportButton) && plugins.size() > 0) {
            // Only the first matching plugin is started, addressed explicitly by its package and
            // service class name.
            ResolveInfo info = plugins.get(0);
            Intent intent = new Intent();
            intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            startService(intent);
        }
    }

    private List<ResolveInfo> findAllPlugins(RecordType type) {

        // The action is built from the type UUID by replacing dots with underscores, upper-casing
        // the result and adding it to a fixed prefix; "a.b" becomes the prefix plus "A_B".
        String action = type.getUuid().replace('.', '_');

        Intent intent = new Intent("ee.seldedex.android.plugins." + action.toUpperCase(), null);

        PackageManager pm = getPackageManager();
        return pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Returns false when validation fails or the DAO create throws; true otherwise.
     */
    private boolean saveNewEvent() {

        boolean success = true;

        if (!inputsView.validate()) {
            success = false;
        } else {
            Record newEvent = new Record();

            // Each save gets a fresh random UUID. Created and modified hold the save moment, while
            // timestamp below holds the time the user picked.
            newEvent.setUuid(UUID.randomUUID().toString());
            newEvent.setCreated(new Date());
            newEvent.setModified(new Date());
            newEvent.setUser(user);

            newEvent.setOwner(user.getUuid());

            List<RecordValue> values = new ArrayList<RecordValue>();

            // Add record type to the value list
            RecordValue type = new RecordValue();
            type.setClassificator(recordType);
            values.add(type);

            RecordValue group = new RecordValue();
            // A visible spinner means the group has children, so the chosen subgroup is stored;
            // otherwise the group itself is.
            if (recordGroupSpinner.getVisibility() == View.VISIBLE) {
                RecordGroup selectedGroup = (RecordGroup) recordGroupSpinner.getSelectedItem();
                group.setClassificator(selectedGroup);
            } else {
                group.setClassificator(recordGroup);
            }
            values.add(group);

            values.addAll(inputsView.getValues());
            newEvent.setValues(values);

            newEvent.setRemarks(commentsTextBox.getText().toString());
            newEvent.setTimestamp(time.getTime());
            newEvent.setAlarm(alarmChkBox.isChecked());

            DatabaseHelper helper = HelperManager.getHelper(AddRecordActivity.this);
            try {
                helper.getRecordDao().create(newEvent);
            } catch (SQLException e) {
                Ln.e("Could not create record.", e);
                success = false;
            } finally {
                HelperManager.release();
            }
        }
        return success;
    }

}
