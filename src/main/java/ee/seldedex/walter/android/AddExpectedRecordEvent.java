/*
 * Runs the screen that creates or edits an expected record: a planned record of one type and group
 * inside a treatment plan, with optional numeric min/max limits per input, an optional iCalendar
 * repeat rule and up to five reminders. onCreate wires the date and time pickers to three shared
 * calendars (recordTime, fromTime, toTime), and onStart loads the user's preferences and resets
 * the repeat controls. onResume either fills the form from a record passed in the intent or, for a
 * new record, needs plan and group extras and asks ChooseTypeActivity for a type first. Saving
 * validates the form and builds a fresh record from it. Inside one database transaction it then
 * replaces any old record, soft-deletes removed reminders and stores the remaining ones, and
 * finally asks RemindersService to reload.
 */
package ee.seldedex.walter.android;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.adapter.RecordGroupsAdapter;
import ee.seldedex.walter.android.adapter.UnitsAdapter;
import ee.seldedex.walter.android.dao.ReminderDao;
import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.remind.RemindersService;
import ee.seldedex.walter.android.utils.ExpRecordUtils;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.android.utils.SortUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.ExpectedResult;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.tags.Input;
import ee.seldedex.walter.tags.InputType;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;
import ee.seldedex.walter.tags.Unit;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class AddExpectedRecordEvent extends RoboActivity implements OnClickListener {

	/**
	 * Recurrence frequency names indexed by frequency spinner position, in the same order as the
	 * FREQUENCY_ constants (0 to 4). They are used both to build a Recur at save and to map a
	 * parsed rule back to a spinner position.
	 */
	private static final String[] FREQ = new String[] { "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };

	/**
	 * Request code for the ChooseTypeActivity launch; onActivityResult only accepts a type under
	 * this code.
	 */
	private static final int REQUEST_CHOOSE_TYPE = 0;

	/**
	 * Bundle key that keeps recordType across a state save, so a recreated screen does not ask for
	 * the type again.
	 */
	private static final String BUNDLE_RECORD_TYPE = "record_type";

	/**
	 * Spinner positions of the frequency choices; the switches in frequencyChanged,
	 * updateRecordTimeButtons, updateRecordTimeLabel and createExpectedRecord all branch on them.
	 */
	private static final int FREQUENCY_HOURLY = 0;

	private static final int FREQUENCY_DAILY = 1;

	private static final int FREQUENCY_WEEKLY = 2;

	private static final int FREQUENCY_MONTHLY = 3;

	private static final int FREQUENCY_YEARLY = 4;

	@InjectView(R.id.record_time_group)
	private ViewGroup recordTimeGroup;

	@InjectView(R.id.record_time_button)
	private Button recordTimeButton;

	@InjectView(R.id.record_date_button)
	private Button recordDateButton;

	@InjectView(R.id.record_type_text)
	private TextView recordTypeText;

	@InjectView(R.id.record_group_spinner)
	private Spinner recordGroupSpinner;

	@InjectView(R.id.record_group_text)
	private TextView recordGroupText;

	@InjectView(R.id.constraints_list)
	private ViewGroup constraintsList;

	@Inject
	private SharedPreferences prefs;

	@InjectView(R.id.repeat_checkbox)
	private CheckBox repeatCheckBox;

	@InjectView(R.id.repeat_group)
	private ViewGroup repeatGroup;

	@InjectView(R.id.frequency_spinner)
	private Spinner frequency;

	@InjectView(R.id.repeat_interval_textbox)
	private TextView repeatInterval;

	@InjectView(R.id.repeat_interval_label_end)
	private TextView intervalLabelEnd;

	@InjectView(R.id.repeat_end_date_button)
	private Button repeatEndDateButton;

	@InjectView(R.id.repeat_end_time_button)
	private Button repeatEndTimeButton;

	@InjectView(R.id.repeat_end_date_checkbox)
	private CheckBox repeatEndDateCheckbox;

	@InjectView(R.id.repeat_start_time_button)
	private Button repeatStartTimeButton;

	@InjectView(R.id.repeat_start_date_button)
	private Button repeatStartDateButton;

	@InjectView(R.id.repeat_start_end_group)
	private ViewGroup repeatStartEndGroup;

	@InjectView(R.id.repeats_on_group)
	private ViewGroup repeatsOnGroup;

	@InjectView(R.id.day1_checkbox)
	private CheckBox day1Checkbox;

	@InjectView(R.id.day2_checkbox)
	private CheckBox day2Checkbox;

	@InjectView(R.id.day3_checkbox)
	private CheckBox day3Checkbox;

	@InjectView(R.id.day4_checkbox)
	private CheckBox day4Checkbox;

	@InjectView(R.id.day5_checkbox)
	private CheckBox day5Checkbox;

	@InjectView(R.id.day6_checkbox)
	private CheckBox day6Checkbox;

	@InjectView(R.id.day7_checkbox)
	private CheckBox day7Checkbox;

	@InjectView(R.id.reminders_list)
	private ViewGroup remindersList;

	@InjectView(R.id.add_reminder)
	private View addReminderButton;

	@InjectView(R.id.save_button)
	private Button saveButton;

	@InjectView(R.id.cancel_button)
	private Button cancelButton;

	private DateFormat timeFormat;

	private DateFormat dateFormat;

	/**
	 * Time of the planned record. The record-time pickers change it, and when repeating is on,
	 * createExpectedRecord mixes fields from fromTime into it at save.
	 */
	private Calendar recordTime;

	private DatePickerDialog recordDatePicker;

	private TimePickerDialog recordTimePicker;

	/**
	 * Start of the repeat range, stored as the record's start time when repeating.
	 */
	private Calendar fromTime;

	/**
	 * End of the repeat range; it is only used when the end-date checkbox is checked.
	 */
	private Calendar toTime;

	private DatePickerDialog fromDatePicker;

	private TimePickerDialog fromTimePicker;

	private DatePickerDialog toDatePicker;

	private TimePickerDialog toTimePicker;

	/**
	 * Group from the intent extra or from the edited record; at save it is replaced by the
	 * spinner's selection when the spinner is visible.
	 */
	private RecordGroup recordGroup;

	private RecordType recordType;

	private TreatmentPlan treatmentPlan;

	private LayoutInflater inflater;

	private TermFactory termFactory;

	private RecordGroupsAdapter groupsAdapter;

	/**
	 * Non-null means edit mode: the title changes, and at save this record is deleted and replaced
	 * by one keeping its uuid, plan, owner and created date.
	 */
	private ExpectedRecord expectedRecord;

	/**
	 * Reminder offset sizes indexed by the time spinner position; the before/after spinner
	 * supplies the sign.
	 */
	private int[] remindTimeValues;

	private Resources resources;

	/**
	 * Preferences row for the current user, used by getConstraintView to choose a unit; it is left
	 * unchanged when the query throws.
	 */
	private UserPreference userPrefs;

	/**
	 * Adds an empty reminder row, up to five rows in total, and disables the add button once five
	 * are present. New rows carry no tag, which createUpdateReminders reads as not yet stored.
	 */
	private View.OnClickListener addReminderListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (remindersList.getChildCount() < 5) {
				View reminderView = inflater.inflate(R.layout.reminders_list_item, null);
				View remove = reminderView.findViewById(R.id.remove);
				remove.setOnClickListener(removeReminderListener);
				remindersList.addView(reminderView);
			}
			if (remindersList.getChildCount() == 5) {
				addReminderButton.setEnabled(false);
			}
		}
	};

	private View.OnClickListener removeReminderListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row is taken to be the remove button's direct parent.
			View reminderView = (View) v.getParent();
			remindersList.removeView(reminderView);
			if (remindersList.getChildCount() < 6) {
				addReminderButton.setEnabled(true);
			}

			// Only rows loaded from the database carry a Reminder tag; those are queued for soft
			// deletion at save, while unsaved rows simply vanish.
			Reminder reminder = (Reminder) reminderView.getTag();
			if (reminder != null) {
				remindersToDelete.add(reminder);
			}
		}
	};

	/**
	 * Filled by removeReminderListener and consumed in onClick at save, where each entry is marked
	 * deleted.
	 */
	private List<Reminder> remindersToDelete = new ArrayList<Reminder>();

	/**
	 * showTips decides whether onResume shows the three tips. checkToShowTips lets onStart consult
	 * TipsUtils only once per start after a stop: onStop sets it again, and a state restore clears
	 * both flags.
	 */
	private boolean showTips = false;
	private boolean checkToShowTips = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_expected_record);

		// Locale-dependent formats for the button labels.
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		dateFormat = android.text.format.DateFormat.getDateFormat(this);

		remindTimeValues = getResources().getIntArray(R.array.remind_time_values);
		inflater = getLayoutInflater();

		resources = getResources();

		termFactory = TermFactoryManager.getTermFactory();

		// Group spinner adapter; initializeWithType fills it when the chosen group has child
		// groups.
		groupsAdapter = new RecordGroupsAdapter(this, android.R.layout.simple_spinner_item,
			android.R.layout.simple_spinner_dropdown_item);
		recordGroupSpinner.setAdapter(groupsAdapter);

		// Any frequency change reconfigures the interval label and which date and time buttons are
		// shown.
		frequency.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				frequencyChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Starts at the current moment; the record pickers below are created with this value.
		recordTime = new GregorianCalendar();

		OnDateSetListener eventDateSetListener = new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int date) {
				recordTime.set(Calendar.YEAR, year);
				recordTime.set(Calendar.MONTH, month);
				recordTime.set(Calendar.DATE, date);

				updateRecordTimeLabel();
			}
		};
		OnTimeSetListener eventTimeSetListener = new OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				recordTime.set(Calendar.HOUR_OF_DAY, hour);
				recordTime.set(Calendar.MINUTE, minute);

				updateRecordTimeLabel();
			}
		};

		// The dialogs hold their own date and time; initializeWithExpectedEvent moves them to
		// stored values with updateDate and updateTime.
		recordDatePicker = new DatePickerDialog(this, eventDateSetListener, recordTime.get(Calendar.YEAR),
			recordTime.get(Calendar.MONTH), recordTime.get(Calendar.DATE));

		recordTimePicker = new TimePickerDialog(this, eventTimeSetListener, recordTime.get(Calendar.HOUR_OF_DAY),
			recordTime.get(Calendar.MINUTE), true);

		recordTimeButton.setOnClickListener(this);
		recordDateButton.setOnClickListener(this);

		updateRecordTimeLabel();

		fromTime = new GregorianCalendar();

		OnDateSetListener fromDateSetListener = new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int date) {
				fromTime.set(Calendar.YEAR, year);
				fromTime.set(Calendar.MONTH, month);
				fromTime.set(Calendar.DATE, date);

				updateRepeatStartTimeLabel();
			}
		};
		OnTimeSetListener fromTimeSetListener = new OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				fromTime.set(Calendar.HOUR_OF_DAY, hour);
				fromTime.set(Calendar.MINUTE, minute);

				updateRepeatStartTimeLabel();
			}
		};

		fromDatePicker = new DatePickerDialog(this, fromDateSetListener, fromTime.get(Calendar.YEAR),
			fromTime.get(Calendar.MONTH), fromTime.get(Calendar.DATE));

		fromTimePicker = new TimePickerDialog(this, fromTimeSetListener, fromTime.get(Calendar.HOUR_OF_DAY),
			fromTime.get(Calendar.MINUTE), true);

		repeatStartTimeButton.setOnClickListener(this);
		repeatStartDateButton.setOnClickListener(this);

		updateRepeatStartTimeLabel();

		toTime = new GregorianCalendar();

		OnDateSetListener toDateSetListener = new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int date) {
				toTime.set(Calendar.YEAR, year);
				toTime.set(Calendar.MONTH, month);
				toTime.set(Calendar.DATE, date);

				updateRepeatEndTimeLabel();
			}
		};
		OnTimeSetListener toTimeSetListener = new OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				toTime.set(Calendar.HOUR_OF_DAY, hour);
				toTime.set(Calendar.MINUTE, minute);

				updateRepeatEndTimeLabel();
			}
		};

		toDatePicker = new DatePickerDialog(this, toDateSetListener, toTime.get(Calendar.YEAR),
			toTime.get(Calendar.MONTH), toTime.get(Calendar.DATE));

		toTimePicker = new TimePickerDialog(this, toTimeSetListener, toTime.get(Calendar.HOUR_OF_DAY),
			toTime.get(Calendar.MINUTE), true);

		repeatEndTimeButton.setOnClickListener(this);
		repeatEndDateButton.setOnClickListener(this);

		updateRepeatEndTimeLabel();

		// Showing the repeat controls also reruns frequencyChanged so the record-time buttons
		// match the frequency; hiding them shows all record-time buttons again.
		repeatCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				repeatStartEndGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				repeatGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (isChecked) {
					frequencyChanged();
				} else {
					updateRecordTimeButtons();
				}
			}
		});
		// The weekday checkboxes stay hidden until the weekly frequency is chosen.
		repeatsOnGroup.setVisibility(View.GONE);

		// Without an end date both end buttons are disabled and the date button reads as never
		// ending.
		repeatEndDateCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				repeatEndDateButton.setEnabled(isChecked);
				repeatEndTimeButton.setEnabled(isChecked);
				updateRepeatEndTimeLabel();
			}
		});

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// keypad input with decimal point allowed
		repeatInterval.setInputType(android.text.InputType.TYPE_CLASS_PHONE
			| android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);

		addReminderButton.setOnClickListener(addReminderListener);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// finish() only schedules the close, so the preference query below still runs after the
		// welcome screen is started.
		String userId = prefs.getString("user_id", null);
		if (TextUtils.isEmpty(userId)) {
			startActivity(new Intent(AddExpectedRecordEvent.this, WelcomeActivity.class));
			finish();
		}

		// The helper reference taken here is released in the finally block whether or not the
		// query succeeds.
		DatabaseHelper helper = HelperManager.getHelper(AddExpectedRecordEvent.this);
		try {
			UserPreferenceDao userPrefDao = helper.getUserPreferenceDao();
			QueryBuilder<UserPreference, String> qb = userPrefDao.queryBuilder();
			qb.where().eq("user_id", userId);
			userPrefs = userPrefDao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			Ln.e(e, "Could not get user info.");
		} finally {
			HelperManager.release();
		}

		// Until a type is known, each start resets the repeat controls to their defaults; an
		// edited record sets them again in onResume, which runs afterwards. Later starts keep
		// what the user chose.
		if (recordType == null) {
			repeatCheckBox.setChecked(false);
			repeatGroup.setVisibility(View.GONE);
			repeatStartEndGroup.setVisibility(View.GONE);
			repeatInterval.setText("1");
			repeatEndDateCheckbox.setChecked(false);
			repeatEndDateButton.setEnabled(false);
			repeatEndTimeButton.setEnabled(false);
			updateRepeatEndTimeLabel();
		}

		// Tips are decided once after each stop; later starts within the same visible period keep
		// showTips false.
		if (checkToShowTips) {
			showTips = TipsUtils.shouldShowTips(AddExpectedRecordEvent.this, prefs);
		} else {
			showTips = false;
		}

		checkToShowTips = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The extras are read on every resume, so an edited record refills the whole form,
		// reminders included, each time the screen comes back.
		expectedRecord = (ExpectedRecord) getIntent().getSerializableExtra(Extras.EXTRA_EXPECTED_RECORD);
		if (expectedRecord != null) {
			setTitle(R.string.title_edit_expected_record);
			initializeWithExpectedEvent();
		} else {
			setTitle(R.string.title_add_expected_record);
			treatmentPlan = (TreatmentPlan) getIntent().getSerializableExtra(Extras.EXTRA_TREATMENT_PLAN);
			if (treatmentPlan == null) {
				Ln.e("Treatment plan extra is missing!");
				finish();
			} else {
				recordGroup = (RecordGroup) getIntent().getSerializableExtra(Extras.EXTRA_RECORD_GROUP);
				if (recordGroup == null) {
					Ln.e("Record group extra is missing!");
					finish();
				} else {
					// With no type yet, the chooser is started. When it returns with a type, the
					// screen resumes again, and this branch then calls initializeWithType and may
					// show the tips.
					if (recordType == null) {
						startActivityForResult(new Intent(AddExpectedRecordEvent.this, ChooseTypeActivity.class),
							REQUEST_CHOOSE_TYPE);
					} else {
						initializeWithType();
						if (showTips) {
							TipsUtils.showLongTip(AddExpectedRecordEvent.this, R.string.toast_tip_add_exp_record_1);
							TipsUtils.showLongTip(AddExpectedRecordEvent.this, R.string.toast_tip_add_exp_record_2);
							TipsUtils.showLongTip(AddExpectedRecordEvent.this, R.string.toast_tip_add_exp_record_3);
						}

					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the chooser, or any other result, closes this screen too; an OK result
		// without a type extra closes it as well.
		if (requestCode == REQUEST_CHOOSE_TYPE && resultCode == RESULT_OK) {
			recordType = (RecordType) data.getSerializableExtra(Extras.EXTRA_RECORD_TYPE);
			if (recordType == null) {
				Ln.e("Record type extra is missing.");
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on which button field the clicked view is; the picker buttons only open their
		// dialog, whose listener then updates the calendar and label.
		if (v.equals(recordTimeButton)) {
			recordTimePicker.show();
		} else if (v.equals(recordDateButton)) {
			recordDatePicker.show();
		} else if (v.equals(repeatStartDateButton)) {
			fromDatePicker.show();
		} else if (v.equals(repeatEndDateButton)) {
			toDatePicker.show();
		} else if (v.equals(repeatEndTimeButton)) {
			toTimePicker.show();
		} else if (v.equals(repeatStartTimeButton)) {
			fromTimePicker.show();
		} else if (v.equals(saveButton)) {
			if (validate()) {
				DatabaseHelper helper = HelperManager.getHelper(AddExpectedRecordEvent.this);
				// One transaction, so a failed create puts back the record deleted before it.
				helper.getWritableDatabase().beginTransaction();
				try {
					// The new record is built from the form first; in edit mode it then takes over
					// the old record's uuid, plan, owner and created date after the old row is
					// deleted.
					ExpectedRecord newExpRecord = createExpectedRecord();
					if (expectedRecord != null) {
						helper.getExpectedRecordDao().delete(expectedRecord);

						newExpRecord.setUuid(expectedRecord.getUuid());
						newExpRecord.setTreatmentPlan(expectedRecord.getTreatmentPlan());
						newExpRecord.setOwner(expectedRecord.getOwner());
						newExpRecord.setCreated(expectedRecord.getCreated());
						newExpRecord.setModified(new Date());
					}
					helper.getExpectedRecordDao().create(newExpRecord);

					ReminderDao reminderDao = helper.getReminderDao();
					// Removed stored reminders are soft-deleted by flag and dates, not removed
					// from the table.
					for (Reminder reminder : remindersToDelete) {
						reminder.setDeleted(true);
						reminder.setDeletedDate(new Date());
						reminder.setModified(new Date());
						reminderDao.update(reminder);
					}

					// Turning a reminder failure into an SQLException skips
					// setTransactionSuccessful, so endTransaction rolls back the record delete and
					// create as well.
					if (!createUpdateReminders()) {
						throw new SQLException("Could not create reminders!");
					}
					helper.getWritableDatabase().setTransactionSuccessful();

					if (expectedRecord == null) {
						makeShortToast(R.string.toast_expected_record_added);
					} else {
						makeShortToast(R.string.toast_expected_record_updated);
					}

					// The screen closes only when everything was stored; after a failure it stays
					// open with the form intact.
					finish();
				} catch (SQLException e) {
					Ln.e(e, "Could not save (remove old) expected record.");
				} finally {
					helper.getWritableDatabase().endTransaction();
					HelperManager.release();
				}

				// After a passed validation the reload request is sent once the transaction block
				// has ended.
				Intent intent = new Intent(AddExpectedRecordEvent.this, RemindersService.class);
				intent.setAction(RemindersService.ACTION_RELOAD_ALL);
				startService(intent);
			}
		} else if (v.equals(cancelButton)) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		// Only the record type is saved here; the other form fields are not put into the bundle by
		// this method.
		icicle.putSerializable(BUNDLE_RECORD_TYPE, recordType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);

		// A restored screen skips the tip check until the next stop.
		recordType = (RecordType) icicle.getSerializable(BUNDLE_RECORD_TYPE);

		showTips = false;
		checkToShowTips = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Lets the next onStart consult TipsUtils again.
		checkToShowTips = true;
	}

	private void updateRepeatStartTimeLabel() {
		repeatStartTimeButton.setText(timeFormat.format(fromTime.getTime()));
		repeatStartDateButton.setText(dateFormat.format(fromTime.getTime()));
	}

	/**
	 * The end buttons show toTime only when an end date is enabled; otherwise the time is blank
	 * and the date shows the never-ending text.
	 */
	private void updateRepeatEndTimeLabel() {
		if (repeatEndDateCheckbox.isChecked()) {
			repeatEndTimeButton.setText(timeFormat.format(toTime.getTime()));
			repeatEndDateButton.setText(dateFormat.format(toTime.getTime()));
		} else {
			repeatEndTimeButton.setText("");
			repeatEndDateButton.setText(R.string.repeat_end_never);
		}
	}

	/**
	 * Hides the frequency-specific controls, then shows the ones for the current choice: hourly
	 * shows the start and end time buttons, weekly shows the weekday checkboxes. The record-time
	 * label and buttons are then refreshed to match.
	 */
	private void frequencyChanged() {
		repeatsOnGroup.setVisibility(View.GONE);
		repeatStartTimeButton.setVisibility(View.GONE);
		repeatEndTimeButton.setVisibility(View.GONE);
		switch (frequency.getSelectedItemPosition()) {
			case FREQUENCY_HOURLY:
				intervalLabelEnd.setText(R.string.repeat_interval_end_hours);
				repeatStartTimeButton.setVisibility(View.VISIBLE);
				repeatEndTimeButton.setVisibility(View.VISIBLE);
				break;
			case FREQUENCY_DAILY:
				intervalLabelEnd.setText(R.string.repeat_interval_end_days);
				break;
			case FREQUENCY_WEEKLY:
				intervalLabelEnd.setText(R.string.repeat_interval_end_weeks);
				repeatsOnGroup.setVisibility(View.VISIBLE);
				break;
			case FREQUENCY_MONTHLY:
				intervalLabelEnd.setText(R.string.repeat_interval_end_months);
				break;
			case FREQUENCY_YEARLY:
				intervalLabelEnd.setText(R.string.repeat_interval_end_years);
				break;
		}
		updateRecordTimeLabel();
		updateRecordTimeButtons();
	}

	/**
	 * Starts from everything visible. When repeating hourly the whole record-time group is hidden,
	 * since save takes the time from fromTime. Daily and weekly hide only the date, since save
	 * takes the date from fromTime. Monthly and yearly keep both buttons.
	 */
	private void updateRecordTimeButtons() {
		recordTimeGroup.setVisibility(View.VISIBLE);
		recordTimeButton.setVisibility(View.VISIBLE);
		recordDateButton.setVisibility(View.VISIBLE);
		if (repeatCheckBox.isChecked()) {
			switch (frequency.getSelectedItemPosition()) {
				case FREQUENCY_HOURLY:
					recordTimeGroup.setVisibility(View.GONE);
					break;
				case FREQUENCY_DAILY:
				case FREQUENCY_WEEKLY:
					recordDateButton.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * When repeating, only monthly and yearly rewrite the date text: for the 5th of March, monthly
	 * shows "05" and yearly "05-03". The other frequencies leave the date button's text unchanged.
	 */
	private void updateRecordTimeLabel() {
		recordTimeButton.setText(timeFormat.format(recordTime.getTime()));
		if (repeatCheckBox.isChecked()) {
			switch (frequency.getSelectedItemPosition()) {
				case FREQUENCY_HOURLY:
					break;
				case FREQUENCY_DAILY:
					break;
				case FREQUENCY_WEEKLY:
					break;
				case FREQUENCY_MONTHLY:
					recordDateButton.setText(android.text.format.DateFormat.format("dd", recordTime.getTime()));
					break;
				case FREQUENCY_YEARLY:
					recordDateButton.setText(android.text.format.DateFormat.format("dd-MM", recordTime.getTime()));
					break;
			}
		} else {
			recordDateButton.setText(dateFormat.format(recordTime.getTime()));
		}
	}

	/**
	 * When the chosen group has child groups, they are sorted and offered in the spinner, and the
	 * second entry is preselected when there are at least two. Otherwise the group is shown as
	 * fixed text.
	 */
	private void initializeWithType() {
		recordTypeText.setText(ResourceUtils.getName(AddExpectedRecordEvent.this, recordType));

		List<RecordGroup> childGroups = termFactory.getChildRecordGroups(recordGroup);
		if (childGroups != null && !childGroups.isEmpty()) {
			SortUtils.sortGroups(childGroups);
			groupsAdapter.clear();
			groupsAdapter.addAll(childGroups);
			if (childGroups.size() > 1) {
				recordGroupSpinner.setSelection(1);
			}

			recordGroupSpinner.setVisibility(View.VISIBLE);
			recordGroupText.setVisibility(View.GONE);
		} else {
			recordGroupText.setText(ResourceUtils.getName(AddExpectedRecordEvent.this, recordGroup));

			recordGroupSpinner.setVisibility(View.GONE);
			recordGroupText.setVisibility(View.VISIBLE);
		}

		// Clears earlier rows so a repeated resume does not duplicate the constraint rows.
		constraintsList.removeAllViews();

		for (Input input : recordType.getInputs()) {
			View v = getConstraintView(input);
			if (v != null) {
				constraintsList.addView(v);
			}
		}
	}

	/**
	 * Builds a row only for NUMBER inputs and returns null for any other input type. A single unit
	 * is shown as text and tagged on it. Several units go into a spinner, preselected from the
	 * user's saved unit for the input's unit group when it is non-empty, else the metric or
	 * imperial default.
	 */
	private View getConstraintView(Input input) {
		View v = null;

		if (InputType.NUMBER.equals(input.getInputtype())) {
			v = inflater.inflate(R.layout.constraint_number, null);

			TextView unitText = (TextView) v.findViewById(R.id.unit_text);
			Spinner unitSpinner = (Spinner) v.findViewById(R.id.unit_spinner);

			if (input.getUnits() != null) {
				if (input.getUnits().size() < 2) {
					Unit unit = input.getUnits().get(0);

					unitText.setText(ResourceUtils.getName(AddExpectedRecordEvent.this, unit));
					unitText.setTag(unit);
					unitText.setVisibility(View.VISIBLE);
					unitSpinner.setVisibility(View.GONE);
				} else {
					String unitUuid = null;
					if (userPrefs.getUnits() != null && userPrefs.getUnits().containsKey(input.getUnitGroup().getUuid())
						&& !"".equals(userPrefs.getUnits().get(input.getUnitGroup().getUuid()))) {
						unitUuid = userPrefs.getUnits().get(input.getUnitGroup().getUuid());
					} else {
						if (userPrefs.isMetricSystem()) {
							unitUuid = input.getDefaultMetricUnit();
						} else {
							unitUuid = input.getDefaultImperialUnit();
						}
					}

					UnitsAdapter unitsAdapter = new UnitsAdapter(AddExpectedRecordEvent.this,
						android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
					unitsAdapter.setCollection(input.getUnits());
					unitSpinner.setAdapter(unitsAdapter);
					if (unitUuid != null) {
						// The loop does not stop at a match, so the last unit with that uuid wins.
						for (int i = 0; i < input.getUnits().size(); i++) {
							if (input.getUnits().get(i).getUuid().equals(unitUuid)) {
								unitSpinner.setSelection(i);
							}
						}
					}

					unitText.setVisibility(View.GONE);
					unitSpinner.setVisibility(View.VISIBLE);
				}
			}

			TextView min = (TextView) v.findViewById(R.id.min);
			min.setInputType(android.text.InputType.TYPE_CLASS_PHONE
				| android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);

			TextView max = (TextView) v.findViewById(R.id.max);
			max.setInputType(android.text.InputType.TYPE_CLASS_PHONE
				| android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		// The Input tag is what validate and getConstraints read to know which input a row belongs
		// to.
		if (v != null) {
			TextView label = (TextView) v.findViewById(R.id.label);
			label.setText(ResourceUtils.getName(AddExpectedRecordEvent.this, input));

			v.setTag(input);
		}

		return v;
	}

	/**
	 * Returns false after showing one toast for the first problem found. A min without a max is
	 * rejected, while a max alone is allowed. Range checks run only when the input defines both
	 * bounds. For bounds 0 to 300, min 80 and max 120 pass, min 130 with max 120 fails as min
	 * bigger than max, and max 400 fails as over max.
	 */
	private boolean validate() {
		for (int i = 0; i < constraintsList.getChildCount(); i++) {
			View v = constraintsList.getChildAt(i);
			Input input = (Input) v.getTag();

			if (InputType.NUMBER.equals(input.getInputtype())) {
				TextView minText = (TextView) v.findViewById(R.id.min);
				TextView maxText = (TextView) v.findViewById(R.id.max);
				if (!TextUtils.isEmpty(minText.getText()) || !TextUtils.isEmpty(maxText.getText())) {
					if (!TextUtils.isEmpty(minText.getText()) && TextUtils.isEmpty(maxText.getText())) {
						inputToastMessage(input, R.string.toast_constraint_max_missing);
						return false;
					}

					if (input.getMax() != null && input.getMin() != null) {
						// Unparseable or empty text leaves min at 0 and max at -1; the empty
						// checks below keep these defaults out of the bound checks.
						double min = 0;
						try {
							min = Double.parseDouble(minText.getText().toString());
						} catch (NumberFormatException ex) {
						}
						double max = -1;
						try {
							max = Double.parseDouble(maxText.getText().toString());
						} catch (NumberFormatException ex) {
						}
						if (!TextUtils.isEmpty(minText.getText())) {
							if (min < input.getMin()) {
								inputToastMessage(input, R.string.toast_constraint_min_below_min);
								return false;
							} else if (min > input.getMax()) {
								inputToastMessage(input, R.string.toast_constraint_min_over_max);
								return false;
							}
						}
						if (!TextUtils.isEmpty(maxText.getText())) {
							if (max < input.getMin()) {
								inputToastMessage(input, R.string.toast_constraint_max_below_min);
								return false;
							} else if (max > input.getMax()) {
								inputToastMessage(input, R.string.toast_constraint_max_over_max);
								return false;
							}
						}

						if (min > max) {
							inputToastMessage(input, R.string.toast_constraint_min_bigger_max);
							return false;
						}
					}
				}
			}
		}

		// The interval must be a whole number of at least 1. The keypad allows a decimal point,
		// but text such as "2.5" fails parseInt and is reported as illegal.
		if (repeatCheckBox.isChecked()) {
			int interval;
			try {
				interval = Integer.parseInt(repeatInterval.getText().toString());
			} catch (NumberFormatException e) {
				makeShortToast(R.string.repeat_illegal);
				return false;
			}

			if (interval < 1) {
				makeShortToast(R.string.repeat_negative);
				return false;
			}
		}

		return true;
	}

	/**
	 * A row yields a limit only when its max text parses; -1 is the sentinel for no max, so a
	 * typed max of exactly -1 is dropped as well. An empty min becomes 0: max "120" alone gives
	 * min "0.0" and max "120.0".
	 */
	private List<ExpectedResult> getConstraints() {
		List<ExpectedResult> constraints = new ArrayList<ExpectedResult>();
		for (int i = 0; i < constraintsList.getChildCount(); i++) {
			View v = constraintsList.getChildAt(i);
			Input input = (Input) v.getTag();

			if (InputType.NUMBER.equals(input.getInputtype())) {
				double min = 0;
				try {
					TextView minText = (TextView) v.findViewById(R.id.min);
					min = Double.parseDouble(minText.getText().toString());
				} catch (NumberFormatException ex) {
				}
				double max = -1;
				try {
					TextView maxText = (TextView) v.findViewById(R.id.max);
					max = Double.parseDouble(maxText.getText().toString());
				} catch (NumberFormatException ex) {
				}

				if (max != -1) {
					ExpectedResult c = new ExpectedResult();
					c.setClassificator(input);
					c.setMinStr("" + min);
					c.setMaxStr("" + max);

					// A visible spinner means the user picked among several units; otherwise the
					// input's first unit, if any, is used.
					Spinner spinner = (Spinner) v.findViewById(R.id.unit_spinner);
					if (spinner.getVisibility() == View.VISIBLE) {
						Unit unit = (Unit) spinner.getSelectedItem();
						c.setUnit(unit);
					} else {
						if (input.getUnits() != null && !input.getUnits().isEmpty()) {
							c.setUnit(input.getUnits().get(0));
						}
					}

					constraints.add(c);
				}
			}
		}

		return constraints;
	}

	private String buildInputMessage(Input input, int msgRes) {
		// Prefixes the input's display name to the message, for example the name followed by the
		// missing-max text.
		return ResourceUtils.getName(AddExpectedRecordEvent.this, input) + " " + resources.getString(msgRes);
	}

	private void inputToastMessage(Input input, int msgRes) {
		Toast.makeText(AddExpectedRecordEvent.this, buildInputMessage(input, msgRes), Toast.LENGTH_SHORT).show();
	}

	private void makeShortToast(int msg) {
		Toast.makeText(AddExpectedRecordEvent.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a new record with a random uuid. Its limits list holds the type entry first, then the
	 * group entry, then the numeric limits from getConstraints.
	 */
	private ExpectedRecord createExpectedRecord() {
		ExpectedRecord expRecord = new ExpectedRecord();
		expRecord.setUuid(UUID.randomUUID().toString());
		expRecord.setCreated(new Date());
		expRecord.setModified(new Date());
		expRecord.setTreatmentPlan(treatmentPlan);

		expRecord.setConstraints(new ArrayList<ExpectedResult>());

		ExpectedResult type = new ExpectedResult();
		type.setClassificator(recordType);
		expRecord.getConstraints().add(type);

		ExpectedResult group = new ExpectedResult();
		if (recordGroupSpinner.getVisibility() == View.VISIBLE) {
			recordGroup = (RecordGroup) recordGroupSpinner.getSelectedItem();
		}
		group.setClassificator(recordGroup);
		expRecord.getConstraints().add(group);

		if (repeatCheckBox.isChecked()) {
			// Combines the repeat start with the record time. Hourly makes recordTime the same
			// Calendar object as fromTime. Daily and weekly copy the start date into recordTime,
			// keeping its time of day, then zero the start and end hour and minute: start on day
			// 12 with record time 08:30 gives record time day 12 at 08:30 and start day 12 at
			// 00:00. Monthly copies year and month, and yearly copies only the year.
			switch (frequency.getSelectedItemPosition()) {
				case FREQUENCY_HOURLY:
					recordTime = fromTime;
					break;
				case FREQUENCY_DAILY:
				case FREQUENCY_WEEKLY:
					recordTime.set(fromTime.get(Calendar.YEAR), fromTime.get(Calendar.MONTH), fromTime
						.get(Calendar.DATE));
					fromTime.set(Calendar.HOUR_OF_DAY, 0);
					fromTime.set(Calendar.MINUTE, 0);
					toTime.set(Calendar.HOUR_OF_DAY, 0);
					toTime.set(Calendar.MINUTE, 0);
					break;
				case FREQUENCY_MONTHLY:
					recordTime.set(Calendar.YEAR, fromTime.get(Calendar.YEAR));
					recordTime.set(Calendar.MONTH, fromTime.get(Calendar.MONTH));
					break;
				case FREQUENCY_YEARLY:
					recordTime.set(Calendar.YEAR, fromTime.get(Calendar.YEAR));
					break;
			}

			net.fortuna.ical4j.model.Date endDate;
			if (repeatEndDateCheckbox.isChecked()) {
				// Used as the rule's end limit; null leaves the rule without an end.
				endDate = new net.fortuna.ical4j.model.Date(toTime.getTimeInMillis());
			} else {
				endDate = null;
			}

			Recur recurrence = new Recur(FREQ[frequency.getSelectedItemPosition()], endDate);
			// The text was already checked by validate, so parseInt succeeds here.
			recurrence.setInterval(Integer.parseInt(repeatInterval.getText().toString()));

			// The weekday group is visible only for the weekly frequency, so other frequencies get
			// no day list.
			if (repeatsOnGroup.getVisibility() == View.VISIBLE) {
				WeekDayList weekDayList = recurrence.getDayList();
				if (day1Checkbox.isChecked()) {
					weekDayList.add(WeekDay.MO);
				}
				if (day2Checkbox.isChecked()) {
					weekDayList.add(WeekDay.TU);
				}
				if (day3Checkbox.isChecked()) {
					weekDayList.add(WeekDay.WE);
				}
				if (day4Checkbox.isChecked()) {
					weekDayList.add(WeekDay.TH);
				}
				if (day5Checkbox.isChecked()) {
					weekDayList.add(WeekDay.FR);
				}
				if (day6Checkbox.isChecked()) {
					weekDayList.add(WeekDay.SA);
				}
				if (day7Checkbox.isChecked()) {
					weekDayList.add(WeekDay.SU);
				}
			}

			// The rule is stored as its text form and parsed back with new Recur(String) when
			// editing.
			expRecord.setRecurrence(recurrence.toString());

			expRecord.setStartTime(fromTime.getTime());

			if (repeatEndDateCheckbox.isChecked()) {
				expRecord.setEndTime(toTime.getTime());
			}
		}

		expRecord.setRecordTime(recordTime.getTime());
		expRecord.getConstraints().addAll(getConstraints());

		return expRecord;
	}

	/**
	 * Walks every reminder row. Rows without a tag become new reminders for the plan's owner,
	 * tagged with the type and group. The offset is the time spinner's value, negated for the
	 * before choice: 15 with before gives -15. It takes and releases its own helper reference and
	 * returns false on an SQLException so the caller can roll back.
	 */
	private boolean createUpdateReminders() {
		DatabaseHelper helper = HelperManager.getHelper(AddExpectedRecordEvent.this);
		try {
			for (int i = 0; i < remindersList.getChildCount(); i++) {
				View v = remindersList.getChildAt(i);

				Reminder reminder = (Reminder) v.getTag();

				if (reminder == null) {
					Ln.e("Creating %d. reminder.", i + 1);

					reminder = new Reminder();
					reminder.setUuid(UUID.randomUUID().toString());
					reminder.setCreated(new Date());
					reminder.setModified(new Date());

					reminder.setOwner(treatmentPlan.getOwner());
					reminder.setTreatmentPlan(treatmentPlan);
					reminder.setTags(new ArrayList<Term>());
					reminder.getTags().add(recordType);
					reminder.getTags().add(recordGroup);
				}

				Spinner time = (Spinner) v.findViewById(R.id.time);
				long notify = remindTimeValues[time.getSelectedItemPosition()];

				Spinner beforeAfter = (Spinner) v.findViewById(R.id.before_after);
				if (beforeAfter.getSelectedItemPosition() == 0) {
					// The first item is 'before'
					notify = -notify;
				}

				reminder.setNotify(notify);

				// reminders without a tag on their view are new and not yet stored
				if (v.getTag() == null) {
					helper.getReminderDao().create(reminder);
				} else {
					helper.getReminderDao().update(reminder);
				}
			}
		} catch (SQLException e) {
			Ln.e(e, "Could not create reminders!");
			return false;
		} finally {
			HelperManager.release();
		}
		return true;
	}

	/**
	 * Fills the form from the edited record. Type and group come from its stored limits and the
	 * group is fixed text. Limit rows are filled by matching the input uuid to each limit's
	 * classificator uuid, and the repeat controls, times and stored reminders are loaded
	 * afterwards.
	 */
	private void initializeWithExpectedEvent() {
		recordType = ExpRecordUtils.findType(termFactory, expectedRecord);
		recordTypeText.setText(ResourceUtils.getName(AddExpectedRecordEvent.this, recordType));

		recordGroup = ExpRecordUtils.findGroup(termFactory, expectedRecord);
		recordGroupText.setText(ResourceUtils.getName(AddExpectedRecordEvent.this, recordGroup));
		recordGroupSpinner.setVisibility(View.GONE);
		recordGroupText.setVisibility(View.VISIBLE);

		constraintsList.removeAllViews();

		List<ExpectedResult> constraints = ExpRecordUtils.findConstraints(termFactory, expectedRecord);
		for (Input input : recordType.getInputs()) {
			View v = getConstraintView(input);
			if (v != null) {
				constraintsList.addView(v);
			}

			for (ExpectedResult c : constraints) {
				// Each stored limit fills min, max and the unit spinner of the row for its input.
				if (input.getUuid().equals(c.getClassificator().getUuid())) {
					TextView min = (TextView) v.findViewById(R.id.min);
					min.setText(c.getMinStr());

					TextView max = (TextView) v.findViewById(R.id.max);
					max.setText(c.getMaxStr());

					Spinner unitSpinner = (Spinner) v.findViewById(R.id.unit_spinner);
					if (input.getUnits() != null && c.getUnit() != null) {
						for (int i = 0; i < input.getUnits().size(); i++) {
							Unit unit = input.getUnits().get(i);
							if (unit.getUuid().equals(c.getUnit().getUuid())) {
								unitSpinner.setSelection(i);
								break;
							}
						}
					}
				}
			}
		}

		if (!TextUtils.isEmpty(expectedRecord.getRecurrence())) {
			try {
				Recur recurrence = new Recur(expectedRecord.getRecurrence());

				// Maps the rule's frequency name back to its spinner position; an unknown name
				// leaves the current selection.
				for (int i = 0; i < FREQ.length; i++) {
					if (recurrence.getFrequency().equals(FREQ[i])) {
						frequency.setSelection(i);
						break;
					}
				}

				frequencyChanged();

				// An interval of -1 is shown as 1.
				repeatInterval.setText("" + (recurrence.getInterval() == -1 ? 1 : recurrence.getInterval()));

				// Each weekday checkbox is set or cleared from the rule's day list, so values left
				// from an earlier resume do not survive.
				WeekDayList weekDayList = recurrence.getDayList();
				if (weekDayList.contains(WeekDay.MO)) {
					day1Checkbox.setChecked(true);
				} else {
					day1Checkbox.setChecked(false);
				}
				if (weekDayList.contains(WeekDay.TU)) {
					day2Checkbox.setChecked(true);
				} else {
					day2Checkbox.setChecked(false);
				}
				if (weekDayList.contains(WeekDay.WE)) {
					day3Checkbox.setChecked(true);
				} else {
					day3Checkbox.setChecked(false);
				}
				if (weekDayList.contains(WeekDay.TH)) {
					day4Checkbox.setChecked(true);
				} else {
					day4Checkbox.setChecked(false);
				}
				if (weekDayList.contains(WeekDay.FR)) {
					day5Checkbox.setChecked(true);
				} else {
					day5Checkbox.setChecked(false);
				}
				if (weekDayList.contains(WeekDay.SA)) {
					day6Checkbox.setChecked(true);
				} else {
					day6Checkbox.setChecked(false);
				}
				if (weekDayList.contains(WeekDay.SU)) {
					day7Checkbox.setChecked(true);
				} else {
					day7Checkbox.setChecked(false);
				}
			} catch (ParseException e) {
				Ln.e(e, "Could not parse recurrence!");
			}
			// setChecked fires the repeat listener when the state changes, which also shows the
			// start and end group and reruns frequencyChanged.
			repeatCheckBox.setChecked(true);
			repeatGroup.setVisibility(View.VISIBLE);
			// New calendars replace the fields; the picker listeners read the fields, so later
			// picks change these new objects.
			fromTime = new GregorianCalendar();
			if (expectedRecord.getStartTime() != null) {
				fromTime.setTime(expectedRecord.getStartTime());

				fromTimePicker.updateTime(fromTime.get(Calendar.HOUR_OF_DAY), fromTime.get(Calendar.MINUTE));
				fromDatePicker.updateDate(fromTime.get(Calendar.YEAR), fromTime.get(Calendar.MONTH), fromTime
					.get(Calendar.DATE));
			}

			toTime = new GregorianCalendar();
			// A stored end time turns the end-date option on, and the end date button shows it.
			if (expectedRecord.getEndTime() != null) {
				toTime.setTime(expectedRecord.getEndTime());

				toDatePicker.updateDate(toTime.get(Calendar.YEAR), toTime.get(Calendar.MONTH), toTime
					.get(Calendar.DATE));
				toTimePicker.updateTime(toTime.get(Calendar.HOUR_OF_DAY), toTime.get(Calendar.MINUTE));

				repeatEndDateCheckbox.setChecked(true);
				repeatEndDateButton.setEnabled(true);
			}

			updateRepeatStartTimeLabel();
			updateRepeatEndTimeLabel();
		}

		// The record pickers are moved to the stored time so the dialogs open at it.
		recordTime = new GregorianCalendar();
		if (expectedRecord.getRecordTime() != null) {
			recordTime.setTime(expectedRecord.getRecordTime());
			recordDatePicker.updateDate(recordTime.get(Calendar.YEAR), recordTime.get(Calendar.MONTH), recordTime
				.get(Calendar.DATE));
			recordTimePicker
				.updateTime(recordTime.get(Calendar.HOUR_OF_DAY), recordTime.get(Calendar.MINUTE));
		}

		updateRecordTimeButtons();
		updateRecordTimeLabel();

		// Taken from the stored record, so new reminders in createUpdateReminders attach to the
		// same plan.
		treatmentPlan = expectedRecord.getTreatmentPlan();

		// Stored reminders are found by the plan plus the type and group tags.
		List<Term> tags = new ArrayList<Term>();
		if (recordType != null) {
			tags.add(recordType);
		}
		if (recordGroup != null) {
			tags.add(recordGroup);
		}

		List<Reminder> reminders = null;
		DatabaseHelper helper = HelperManager.getHelper(AddExpectedRecordEvent.this);
		try {
			reminders = helper.getReminderDao().findWithTags(treatmentPlan, tags);
		} catch (SQLException e) {
			Ln.e(e, "Could not find reminders!");
		} finally {
			HelperManager.release();
		}

		// Each onResume loads the stored reminders again, so the rows shown before go first.
		remindersList.removeAllViews();
		if (reminders != null) {
			for (Reminder reminder : reminders) {
				View v = inflater.inflate(R.layout.reminders_list_item, null);
				View remove = v.findViewById(R.id.remove);
				remove.setOnClickListener(removeReminderListener);

				// A negative offset selects the first before/after item (before), as in
				// createUpdateReminders. The time spinner selects the position whose value equals
				// the offset's size; with no match it keeps its default.
				long notify = reminder.getNotify();
				Spinner beforeAfter = (Spinner) v.findViewById(R.id.before_after);
				if (notify < 0) {
					beforeAfter.setSelection(0);
				} else {
					beforeAfter.setSelection(1);
				}

				Spinner time = (Spinner) v.findViewById(R.id.time);
				for (int i = 0; i < remindTimeValues.length; i++) {
					if (Math.abs(notify) == remindTimeValues[i]) {
						time.setSelection(i);
						break;
					}
				}

				// The tag marks the row as stored, so save updates it rather than creating a new
				// one, and removing it queues a soft delete.
				v.setTag(reminder);

				remindersList.addView(v);
			}
		}
	}
}
