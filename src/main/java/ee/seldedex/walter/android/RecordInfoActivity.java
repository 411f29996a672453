/*
 * Shows one record passed in the intent extra: its type, group, time, remarks, values and notices,
 * and lets the user add or delete notices. onStart needs a stored user id and a matching user row,
 * and otherwise opens WelcomeActivity and finishes. It loads the record's notices from the
 * database and rebuilds both lists on every start. New notices come from a text dialog created
 * once in onCreate, and a context menu on each notice view soft-deletes it. Every database access
 * takes a helper from HelperManager and releases it in a finally block.
 */
package ee.seldedex.walter.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;

import ee.seldedex.walter.android.dao.NoticeDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.dialog.EditTextDialog;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.RecordUtils;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.android.utils.SortUtils;
import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class RecordInfoActivity extends RoboActivity {

	@Inject
	private SharedPreferences prefs;
	
	private TermFactory termFactory;
	private User user;
	private Record record;

	private LayoutInflater inflater;
	private DateFormat timeFormat;
	private DateFormat dateFormat;

	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so they always refer to the
	 * notice most recently long-pressed.
	 */
	private Notice clickedNotice;
	private View clickedNoticeView;
	private EditTextDialog addNoticeDialog;

	@InjectView(R.id.record_type)
	private TextView recordType;

	@InjectView(R.id.record_group)
	private TextView recordGroup;

	@InjectView(R.id.date_time)
	private TextView dateTime;

	@InjectView(R.id.comments_view)
	private ViewGroup commentsView;

	@InjectView(R.id.comments)
	private TextView comments;

	@InjectView(R.id.values_list)
	private ViewGroup valuesList;

	@InjectView(R.id.notices)
	private ViewGroup notices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record_info_activity);

		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		termFactory = TermFactoryManager.getTermFactory();
		
		inflater = getLayoutInflater();

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button saves, and the negative button leaves everything
				// unchanged.
				if (which == DialogInterface.BUTTON_POSITIVE) {

					String text = addNoticeDialog.getEditText().getText().toString();
					// A blank entry is dropped without saving anything.
					if (TextUtils.isEmpty(text)) {
						return;
					}

					Notice notice = new Notice();
					// Each notice gets a fresh random UUID and equal created and modified times,
					// and it is linked only to this record.
					notice.setUuid(UUID.randomUUID().toString());
					notice.setCreated(new Date());
					notice.setModified(new Date());
					notice.setText(text);
					// user is loaded in onStart, which closes the screen when it finds none.
					notice.setUserFullName(user.getFullName());
					notice.setUserUuid(user.getUuid());
					notice.setOwner(user.getUuid());
					List<Record> records = new ArrayList<Record>();
					records.add(record);
					notice.setRecords(records);

					// The helper is released in finally even when create fails, and on failure the
					// method returns before touching the list or the view.
					DatabaseHelper helper = HelperManager.getHelper(getBaseContext());
					try {
						helper.getNoticeDao().create(notice);
					} catch (SQLException e) {
						Ln.e(e, "Could not create notice.");
						return;
					} finally {
						HelperManager.release();
					}

					// The notice is added to the list and the view once the database insert
					// succeeded.
					record.getNotices().add(notice);
					notices.addView(createNoticesView(notice));
				}
			}
		};
		
		// Built once and reused, and onOptionsItemSelected clears its text before each showing.
		addNoticeDialog = new EditTextDialog(this, R.string.add_notice_dialog, R.string.dialog_positive_button,
				R.string.dialog_negative_button, okListener);
		addNoticeDialog.getEditText().setLines(5);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// With no stored user id the screen cannot attribute notices, so it sends the user to
		// WelcomeActivity instead.
		String userId = prefs.getString("user_id", null);
		if (TextUtils.isEmpty(userId)) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return;
		}
		
		DatabaseHelper helper = HelperManager.getHelper(this);
		try {
			
			try {
				// A failed query only logs and leaves user null, and the check below then handles
				// it the same way as a missing row.
				user = helper.getUserDao().queryForId(userId);
			} catch (SQLException e) {
				Ln.e(e, "Could not get user info.");
			}
			if (user == null) {
				startActivity(new Intent(this, WelcomeActivity.class));
				finish();
				return;
			}
			
			// The record comes serialized from the caller, and without it there is nothing to
			// show.
			record = (Record) getIntent().getSerializableExtra(Extras.EXTRA_RECORD);
			if (record == null) {
				Ln.e("Cannot start activity. Record is missing.");
				finish();
				return;
			}

			try {
				NoticeDao noticeDao = helper.getNoticeDao();
				// Replaces any notices that came with the record by those in the database. On
				// failure the record keeps the list it arrived with.
				record.setNotices(noticeDao.findNotices(record));
			} catch (SQLException e) {
				Ln.e(e, "Could not get record notices.");
			}
		} finally {
			HelperManager.release();
		}

		SortUtils.sortNotices(record.getNotices());
		
		RecordType type = RecordUtils.findRecordType(termFactory, record);
		if (type != null) {
			String recordTypeName = ResourceUtils.getName(this, type);
			recordType.setText(recordTypeName);
		} else {
			recordType.setText("?");
		}

		if (record.getTimestamp() != null) {
			// Shows the locale's time format first and then its date format, separated by one
			// space.
			dateTime.setText(timeFormat.format(record.getTimestamp()) + " " + dateFormat.format(record.getTimestamp()));
		} else {
			dateTime.setText("?");
		}
		
		RecordGroup group = RecordUtils.findRecordGroup(termFactory, record);
		if (group != null) {
			String recordGroupName = ResourceUtils.getName(this, group);
			recordGroup.setText(recordGroupName);
		} else {
			recordGroup.setText("");
		}
		
		// The comments block is hidden entirely when there are no remarks, not shown empty.
		if (!TextUtils.isEmpty(record.getRemarks())) {
			comments.setText(record.getRemarks());
			commentsView.setVisibility(View.VISIBLE);
		} else {
			commentsView.setVisibility(View.GONE);
		}
		
		// onStart runs again when the activity comes back, so drop the views added before
		valuesList.removeAllViews();
		for (RecordValue value : RecordUtils.findRecordValues(termFactory, record)) {
			
			// Values with no text are skipped, so only filled fields appear.
			if (!TextUtils.isEmpty(value.getValue())) {
				View view = createValueView(value);
				if (view != null) {
					valuesList.addView(view);
				}
			}			
		}
		
		// Cleared for the same reason as valuesList, and rebuilt from the freshly loaded notices.
		notices.removeAllViews();
		if (record.getNotices() != null) {
			for (Notice notice : record.getNotices()) {
				notices.addView(createNoticesView(notice));
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.notice_menu, menu);
		// The Notice is read back from the tag that createNoticesView put on the view.
		clickedNotice = (Notice) v.getTag();
		clickedNoticeView = v;
		menu.setHeaderTitle(R.string.menu_title_notice);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_delete:
			DatabaseHelper helper = HelperManager.getHelper(this);
			try {
				NoticeDao noticeDao = helper.getNoticeDao();
				// Deletion is soft. The row is updated with the deleted flag and date, and a new
				// modified time, not removed.
				clickedNotice.setDeleted(true);
				clickedNotice.setDeletedDate(new Date());
				clickedNotice.setModified(new Date());
				noticeDao.update(clickedNotice);
			} catch (SQLException e) {
				Ln.e(e, "Could not get record notices.");
				return true;
			} finally {
				HelperManager.release();
			}

			// The view is removed only after the update succeeded.
			notices.removeView(clickedNoticeView);

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}
	
	private View createValueView(RecordValue value) {
		View view;
		
		// A value of 16 or more characters uses the big layout, and one of exactly 15 still uses
		// the small one.
		if (value.getValue().length() > 15) {
			view = inflater.inflate(R.layout.values_list_item_big, null);
		} else {
			view = inflater.inflate(R.layout.values_list_item_small, null);
		}
		
		TextView label = (TextView) view.findViewById(R.id.label);

		if (value.getClassificator() != null) {
			String classLabel = value.getClassificator().getName();
			label.setText(classLabel);
		}
		
		TextView text = (TextView) view.findViewById(R.id.value);

		StringBuilder valueText = new StringBuilder();
		valueText.append(value.getValue());
		
		// The unit name follows the value after a tab, and a value without a unit is shown bare.
		if (value.getUnit() != null) {
			String unitName = ResourceUtils.getName(this, value.getUnit());
			valueText.append("\t").append(unitName);
		}
		text.setText(valueText.toString());
		
		return view;
	}

	private View createNoticesView(Notice notice) {
		View view = inflater.inflate(R.layout.notices_list_item, null);

		TextView fullNameView = (TextView) view.findViewById(R.id.full_name);

		String fullName = notice.getUserFullName();
		fullNameView.setText(fullName != null ? fullName : "");

		TextView dateTimeView = (TextView) view.findViewById(R.id.date_time);
		if (notice.getCreated() != null) {
			dateTimeView.setText(timeFormat.format(notice.getCreated()) + " " + dateFormat.format(notice.getCreated()));
		}

		TextView textView = (TextView) view.findViewById(R.id.text);

		textView.setText(notice.getText());

		// The tag and context menu registration together let a long press on this view reach
		// onCreateContextMenu with its notice.
		view.setTag(notice);
		registerForContextMenu(view);

		return view;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.record_info_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.option_add:
			// Clearing first keeps the previous entry's text from showing again.
			addNoticeDialog.getEditText().setText("");
			addNoticeDialog.showDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
