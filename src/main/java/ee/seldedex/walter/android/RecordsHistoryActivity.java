/*
 * Shows the signed-in user's records for a one-day, one-week or one-month window around a chosen
 * date, loading them with a background task that streams batches into the list adapter. The
 * options menu moves that window back or forward, changes its span (kept in shared preferences),
 * toggles checkbox selection, and attaches a notice to or soft-deletes the checked records; a
 * row's context menu opens or soft-deletes that one record. onStart sends the user to the welcome
 * screen when no user id is stored, otherwise loads the user and their preferences and reloads the
 * list. Lifecycle callbacks share tip flags so the tip appears only on a fresh start, not after a
 * restart or a restored state.
 */
package ee.seldedex.walter.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.dialog.EditTextDialog;
import ee.seldedex.walter.android.tasks.FindDayRecordsTask;
import ee.seldedex.walter.android.tasks.FindMonthRecordsTask;
import ee.seldedex.walter.android.tasks.FindRecordsTask;
import ee.seldedex.walter.android.tasks.FindWeekRecordsTask;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.domain.UserPreference;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import roboguice.activity.RoboListActivity;
import roboguice.util.Ln;

public class RecordsHistoryActivity extends RoboListActivity implements View.OnClickListener {

	/**
	 * The span constants are both the value stored under KEY_NR_OF_DAYS_TO_SHOW and the keys
	 * matched in every span switch, so a stored value other than 1, 7 or 31 matches no span case.
	 */
	private static final int DAY = 1;

	private static final int WEEK = 7;

	private static final int MONTH = 31;

	private static final String KEY_NR_OF_DAYS_TO_SHOW = "nr_of_days_to_show";

	/**
	 * Holds the view span; the user id and the tip check read the separately injected prefs below.
	 */
	@Inject
	private SharedPreferences preferences;

	/**
	 * Anchor date handed to the find task; only the back, forward and today options change it.
	 */
	private Calendar date;

	@Inject
	private SharedPreferences prefs;

	private RecordsListAdapter recordsListAdapter;

	/**
	 * Set when a row's context menu is built and read when one of its items is chosen.
	 */
	private Record clickedRecord;

	private boolean showCheckBoxes = false;

	private boolean showTips = false;

	/**
	 * onStop sets this to true and onRestart to false; because onRestart runs after onStop, a
	 * restarted activity skips the tip check in onStart.
	 */
	private boolean checkToShowTips = true;

	/**
	 * Captured when the notice dialog opens and attached to the new notice; onPrepareOptionsMenu
	 * also refreshes it while selection mode is on.
	 */
	private List<Record> selectedRecords;

	/**
	 * Most recent loader; update cancels it while it runs so an older query cannot keep adding
	 * rows.
	 */
	private FindRecordsTask findRecordsTask;

	private EditTextDialog addNoticeDialog;

	private User user;

	/**
	 * Stays null when the user has no preference row or the query fails; it is passed to the
	 * adapter either way.
	 */
	private UserPreference userPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before the list content view is created, which
		// setListAdapter triggers.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		recordsListAdapter = new RecordsListAdapter(this);
		recordsListAdapter.setContextMenuProvider(this);
		recordsListAdapter.setOnClickListener(this);
		setListAdapter(recordsListAdapter);
		date = new GregorianCalendar();

		// Only the positive button with non-empty text creates a notice; it gets a fresh UUID,
		// identical created and modified times, the loaded user as author and owner, and the
		// records checked when the dialog opened.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					final String text = addNoticeDialog.getEditText().getText().toString();
					if (!TextUtils.isEmpty(text)) {
						final Notice notice = new Notice();
						notice.setUuid(UUID.randomUUID().toString());
						notice.setCreated(new Date());
						notice.setModified(new Date());
						notice.setText(text);
						notice.setUserFullName(user.getFullName());
						notice.setUserUuid(user.getUuid());
						notice.setOwner(user.getUuid());
						notice.setRecords(selectedRecords);

						// Each getHelper is paired with release in finally so the helper is
						// returned even when the insert fails.
						final DatabaseHelper dbh = HelperManager.getHelper(getBaseContext());
						try {
							dbh.getNoticeDao().create(notice);
						} catch (final SQLException e) {
							Ln.e(e, "Could not create notice.");
						} finally {
							HelperManager.release();
						}
					}
				}
			}
		};

		addNoticeDialog = new EditTextDialog(this, R.string.add_notice_dialog, R.string.dialog_positive_button,
				R.string.dialog_negative_button, onClickListener);
		addNoticeDialog.getEditText().setLines(5);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final String userId = prefs.getString("user_id", null);

		// Returning after finish keeps the database lookups below from running without a user id.
		if (TextUtils.isEmpty(userId)) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return;
		}
		// If a query throws, user and userPrefs keep their earlier values (null on first start)
		// and the list still loads.
		final DatabaseHelper dbh = HelperManager.getHelper(this);
		try {
			user = dbh.getUserDao().queryForId(userId);
			final UserPreferenceDao userPrefDao = dbh.getUserPreferenceDao();
			final QueryBuilder<UserPreference, String> qb = userPrefDao.queryBuilder();
			qb.where().eq("user_id", userId);
			userPrefs = userPrefDao.queryForFirst(qb.prepare());
		} catch (final SQLException e) {
			Ln.e(e, "Could not get user info.");
		} finally {
			HelperManager.release();
		}
		recordsListAdapter.setOrientation(getResources().getConfiguration().orientation);
		recordsListAdapter.setShowCheckBoxes(showCheckBoxes);
		// Cleared before update so rows from before the stop do not stay on screen.
		recordsListAdapter.clear();

		recordsListAdapter.setUserPrefs(userPrefs);

		update();
		if (checkToShowTips) {
			showTips = TipsUtils.shouldShowTips(this, prefs);
		} else {
			showTips = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showTips) {
			TipsUtils.showLongTip(this, R.string.toast_tip_records_history_1);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		checkToShowTips = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkToShowTips = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// This runs after onStart, so clearing showTips here stops onResume from showing a tip for
		// a restored instance.
		showTips = false;
		checkToShowTips = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.records_history_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only back and forward set a nonzero step; the span options change daysToShow, and the
		// selection, notice and delete options leave both unchanged.
		int daysToShow = preferences.getInt(KEY_NR_OF_DAYS_TO_SHOW, DAY);
		int incrementation = 0;
		boolean update = false;
		switch (item.getItemId()) {
		case R.id.option_back:
			incrementation = -1;
			update = true;
			break;
		case R.id.option_forward:
			incrementation = 1;
			update = true;
			break;
		case R.id.option_one_day:
			daysToShow = DAY;
			update = true;
			break;
		case R.id.option_one_week:
			daysToShow = WEEK;
			update = true;
			break;
		case R.id.option_one_month:
			daysToShow = MONTH;
			update = true;
			break;
		case R.id.option_today:
			daysToShow = DAY;
			date = new GregorianCalendar();
			update = true;
			break;
		case R.id.option_select:
			if (showCheckBoxes) {
				showCheckBoxes = false;
			} else {
				showCheckBoxes = true;
			}
			recordsListAdapter.setShowCheckBoxes(showCheckBoxes);
			break;
		case R.id.option_notice:
			selectedRecords = recordsListAdapter.getChecked();
			addNoticeDialog.getEditText().setText("");
			addNoticeDialog.getDialog().show();
			break;
		case R.id.option_delete:
			final List<Record> records = recordsListAdapter.getChecked();
			final DatabaseHelper dbh = HelperManager.getHelper(this);
			try {
				// Each record is flagged, removed from the adapter, then saved; an SQLException
				// ends the loop, leaving the later records untouched.
				for (final Record record : records) {
					record.setDeleted(true);
					record.setDeletedDate(new Date());
					record.setModified(new Date());
					recordsListAdapter.remove(record);
					dbh.getRecordDao().update(record);
				}
			} catch (final SQLException e) {
				Ln.e(e, "Could not update (delete) record!");
			} finally {
				HelperManager.release();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Written for every handled item, so options that do not change the span store it again
		// unchanged.
		final SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(KEY_NR_OF_DAYS_TO_SHOW, daysToShow);
		edit.commit();

		// roll changes one field without carrying into larger ones, so the year is corrected by
		// hand: rolling Dec 31 forward by a day gives Jan 1 of the same year, which is before
		// date, so one year is added; rolling January back a month gives December of the same
		// year, which is after date, so one year is taken off.
		if (incrementation != 0) {
			final Calendar newDate = new GregorianCalendar();
			newDate.setTime(date.getTime());
			switch (daysToShow) {
			case DAY:
				newDate.roll(Calendar.DAY_OF_YEAR, incrementation);
				break;
			case WEEK:
				newDate.roll(Calendar.WEEK_OF_YEAR, incrementation);
				break;
			case MONTH:
				newDate.roll(Calendar.MONTH, incrementation);
				break;
			default:
				break;
			}
			if ((incrementation > 0) && (newDate.before(date))) {
				newDate.roll(Calendar.YEAR, 1);
			}
			if ((incrementation < 0) && (newDate.after(date))) {
				newDate.roll(Calendar.YEAR, -1);
			}
			date = newDate;
		}

		if (update) {
			update();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final int daysToShow = preferences.getInt(KEY_NR_OF_DAYS_TO_SHOW, DAY);

		// Every item is first re-enabled; then the item for the current span is disabled and
		// forward and back are retitled for that span, e.g. next week and previous week.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			item.setEnabled(true);
			switch (item.getItemId()) {
			case R.id.option_one_day:
				if (daysToShow == DAY) {
					item.setEnabled(false);
					setTitles(menu, R.string.option_next_day, R.string.option_previous_day);
				}
				break;
			case R.id.option_one_week:
				if (daysToShow == WEEK) {
					item.setEnabled(false);
					setTitles(menu, R.string.option_next_week, R.string.option_previous_week);
				}
				break;
			case R.id.option_one_month:
				if (daysToShow == MONTH) {
					item.setEnabled(false);
					setTitles(menu, R.string.option_next_month, R.string.option_previous_month);
				}
				break;
			case R.id.option_notice:
			case R.id.option_delete:
				// Notice and delete are shown only in selection mode and enabled only when at
				// least one record is checked.
				if (showCheckBoxes) {
					selectedRecords = recordsListAdapter.getChecked();
					if (selectedRecords == null || selectedRecords.isEmpty()) {
						item.setEnabled(false);
					} else {
						item.setEnabled(true);
					}
					item.setVisible(true);
				} else {
					item.setVisible(false);
				}
				break;
			default:
				continue;
			}
		}

		return true;
	}

	/**
	 * Scans the whole menu, because forward and back may sit at any position.
	 */
	private void setTitles(Menu menu, int next, int previous) {
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.option_forward) {
				item.setTitle(next);
			} else if (item.getItemId() == R.id.option_back) {
				item.setTitle(previous);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.record_menu, menu);

		// The adapter stores a ViewWrapper as the row view's tag, and that wrapper supplies the
		// row's record.
		final RecordsListAdapter.ViewWrapper viewWrapper = (RecordsListAdapter.ViewWrapper) v.getTag();
		clickedRecord = viewWrapper.getRecord();
		menu.setHeaderTitle(R.string.record_menu_title);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Soft delete: the record is flagged with deletion and modification times, dropped from
		// the list, then persisted.
		case R.id.menu_item_delete:
			clickedRecord.setDeleted(true);
			clickedRecord.setDeletedDate(new Date());
			clickedRecord.setModified(new Date());
			recordsListAdapter.remove(clickedRecord);
			final DatabaseHelper dbh = HelperManager.getHelper(this);
			try {
				dbh.getRecordDao().update(clickedRecord);
			} catch (final SQLException e) {
				Ln.e(e, "Could not update record!");
			} finally {
				HelperManager.release();
			}
			return true;
		case R.id.menu_item_open:
			final Intent intent = new Intent(this, RecordInfoActivity.class);
			intent.putExtra(Extras.EXTRA_RECORD, clickedRecord);
			startActivity(intent);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Tapping a row opens its details in the same way as the context menu's open item.
		final RecordsListAdapter.ViewWrapper viewWrapper = (RecordsListAdapter.ViewWrapper) v.getTag();
		final Intent intent = new Intent(this, RecordInfoActivity.class);
		intent.putExtra(Extras.EXTRA_RECORD, viewWrapper.getRecord());
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The adapter receives the new orientation so later rows can be laid out for it.
		recordsListAdapter.setOrientation(newConfig.orientation);
	}

	private void update() {
		if (findRecordsTask != null && AsyncTask.Status.RUNNING.equals(findRecordsTask.getStatus())) {
			findRecordsTask.cancel(true);
		}
		recordsListAdapter.clear();

		// The span stored in preferences decides which task subclass runs; each one forwards its
		// progress batches to taskProgressUpdate.
		final int daysToShow = preferences.getInt(KEY_NR_OF_DAYS_TO_SHOW, DAY);
		switch (daysToShow) {
		case DAY:
			findRecordsTask = new FindDayRecordsTask(this) {
				@Override
				protected void onProgressUpdate(Record... records) {
					taskProgressUpdate(records);
				}

			};
			break;
		case WEEK:
			findRecordsTask = new FindWeekRecordsTask(this) {
				@Override
				protected void onProgressUpdate(Record... records) {
					taskProgressUpdate(records);
				}

			};
			break;
		case MONTH:
			findRecordsTask = new FindMonthRecordsTask(this) {
				@Override
				protected void onProgressUpdate(Record... records) {
					taskProgressUpdate(records);
				}
			};
			break;
		default:
			break;
		}
		findRecordsTask.execute(date.getTime());
	}

	/**
	 * Appends a batch of records and notifies the list once per batch, not once per record.
	 */
	private void taskProgressUpdate(Record... records) {
		for (int i = 0; i < records.length; i++) {
			recordsListAdapter.add(records[i]);
		}
		recordsListAdapter.notifyDataSetChanged();
	}
}
