/*
 * Lists the current user's expected records for one record group and its child groups, sorted by
 * time, and lets the user add, edit or soft-delete them. onStart resolves the user from the
 * user_id preference, loads or creates their treatment plan, and fills the adapter, sending the
 * user to WelcomeActivity when no user is found. Add, edit and delete all go through
 * doSecureAction, which may ask for a PIN first; the chosen action waits in actionToPerform and
 * the selected record waits in expectedRecord until continueSecureAction runs. In add mode, taken
 * from an intent extra, the rows are shortened, menus are suppressed, and tapping a row opens
 * AddRecordActivity for that record's type and group.
 */
package ee.seldedex.walter.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.dao.ExpectedRecordDao;
import ee.seldedex.walter.android.dao.TreatmentPlanDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.dialog.LockPinDialog;
import ee.seldedex.walter.android.remind.RemindersService;
import ee.seldedex.walter.android.utils.ExpRecordUtils;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.android.utils.TipsUtils;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import roboguice.activity.RoboListActivity;
import roboguice.util.Ln;

public class PlanGroupActivity extends RoboListActivity {

  /**
   * These codes are held in actionToPerform while the PIN dialog is open and read back in
   * continueSecureAction.
   */
  private static final int ACTION_ADD = 0;
  private static final int ACTION_EDIT = 1;
  private static final int ACTION_DELETE = 2;

  private int actionToPerform;

  private TreatmentPlan treatmentPlan;
  private RecordGroup recordGroup;
  private ExpectedRecordsAdapter expRecordsAdapter;
  /**
   * The record last picked by a click in add mode or by the context menu; edit and delete act on
   * this one.
   */
  private ExpectedRecord expectedRecord;
  private LockPinDialog lockPinDialog;

  @Inject
  private SharedPreferences prefs;
  private TermFactory termFactory;
  /**
   * Set back to true on every onStart and cleared after a correct PIN, so the PIN is asked at most
   * once per visible session.
   */
  private boolean askPinCode;
  private boolean addMode = false;
  private User user;
  private boolean showTips;
  /**
   * checkToShowTips starts true, and onStop sets it true again; onRestart and
   * onRestoreInstanceState clear it, so tips are only looked up on a fresh start, not when the
   * user comes back from another screen.
   */
  private boolean checkToShowTips;
  
  public PlanGroupActivity()  {
    actionToPerform = ACTION_ADD;
    askPinCode = true;
    showTips = false;
    checkToShowTips = true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    termFactory = TermFactoryManager.getTermFactory();
    expRecordsAdapter = new ExpectedRecordsAdapter(this, termFactory);
    expRecordsAdapter.setContextMenuProvider(this);
    expRecordsAdapter.setOnClickListener(new View.OnClickListener() {

      public void onClick(View view) {
        // Clicks only act in add mode; a type or group that cannot be found for the record is
        // simply left out of the intent.
        if (addMode) {
          ExpectedRecordsAdapter.ViewWrapper wrapper = (ExpectedRecordsAdapter.ViewWrapper) view.getTag();
          expectedRecord = wrapper.getRecordWrapper().getExpRecord();
          RecordType type = ExpRecordUtils.findType(termFactory, expectedRecord);
          RecordGroup group = ExpRecordUtils.findGroup(termFactory, expectedRecord);
          
          Intent intent = new Intent(PlanGroupActivity.this, AddRecordActivity.class);
          if (type != null) {
            intent.putExtra(Extras.EXTRA_RECORD_TYPE_UUID, type.getUuid());
          }
          if (group != null) {
            intent.putExtra(Extras.EXTRA_RECORD_GROUP_UUID, group.getUuid());
          }
          startActivity(intent);
        }
      }
    });
    setListAdapter(expRecordsAdapter);
    // set item selector
    getListView().setSelector(R.drawable.appwidget_border);

    lockPinDialog =
        new LockPinDialog(this, R.string.enter_lock_pin, R.string.dialog_positive_button,
            R.string.dialog_negative_button, R.string.wrong_lock_pin);
    // On a correct PIN the pending action runs before the flag is cleared; a wrong PIN does
    // nothing here.
    lockPinDialog.setPinResultsListener(new LockPinDialog.PinResultsListener() {
      public void onPinResults(boolean correct) {
        if (correct) {
          continueSecureAction();
          askPinCode = false;
        }
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    askPinCode = true;
    // A missing or empty stored user id means no user is set up, so the welcome screen takes over
    // and this activity closes.
    String userId = prefs.getString("user_id", null);
    if (TextUtils.isEmpty(userId)) {
      startActivity(new Intent(this, WelcomeActivity.class));
      finish();
      return;
    }

    // The outer finally releases this helper on every early return below; the helper taken again
    // further down is released by its own finally, so each get has a matching release.
    DatabaseHelper helper = HelperManager.getHelper(this);
    try {
      // get user
      try {
        user = helper.getUserDao().queryForId(userId);
      }
      catch (SQLException e) {
        Ln.e(e, "Could not get user info.");
      }
      if (user == null) {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
        return;
      }

      // try to get user plan or create new if it does not exist
      try {
        TreatmentPlanDao dao = helper.getTreatmentPlanDao();
        QueryBuilder<TreatmentPlan, String> qb = dao.queryBuilder();
        // The plan is looked up by user_id, and only the first matching row is used.
        qb.where().eq("user_id", user.getUuid());
        // treatments planned to specific user
        treatmentPlan = dao.queryForFirst(qb.prepare());
      }
      catch (SQLException e) {
        Ln.e(e, "Could not get user treatment plan!");
        finish();
        return;
      }
      // No plan row yet: a new plan is created.
      if (treatmentPlan == null) {
        Ln.d("User does not have treatment plan!");
        try {
          // A new plan gets a random UUID, is owned by this user, and is saved right away, so the
          // next start finds it.
          treatmentPlan = new TreatmentPlan(UUID.randomUUID().toString());
          treatmentPlan.setCreated(new Date());
          treatmentPlan.setModified(new Date());
          treatmentPlan.setUser(user);
          treatmentPlan.setOwner(user.getUuid());
          helper.getTreatmentPlanDao().create(treatmentPlan);
          Ln.d("Treatment plan created for user!");
        }
        catch (SQLException e) {
          Ln.e(e, "PANIC! Could not create treatment plan!");
          finish();
          return;
        }
      }

      // get record group, if not present close activity
      recordGroup = (RecordGroup) getIntent().getSerializableExtra(Extras.EXTRA_RECORD_GROUP);
      // The group must come in as an intent extra, since the title and the record filter both
      // depend on it.
      if (recordGroup == null) {
        Ln.e("Record group extra is missing!");
        finish();
        return;
      }
      else {
        setTitle(ResourceUtils.getName(this, recordGroup));
      }

      // show only records of this group and it's children by
      // filling the list with filtered records
      expRecordsAdapter.clear();

      // list of tags to show
      List<Term> tags = new ArrayList<Term>();
      // The filter tags are the group plus its child groups, so records tagged with a subgroup are
      // listed too.
      tags.add(recordGroup);
      tags.addAll(termFactory.getChildRecordGroups(recordGroup));
      // get filtered expected records
      List<ExpectedRecord> expectedRecords = new ArrayList<ExpectedRecord>();
      helper = HelperManager.getHelper(this);
      try {
        ExpectedRecordDao expRecordDao = helper.getExpectedRecordDao();
        expectedRecords.addAll(expRecordDao.findWithTags(treatmentPlan, tags));
      }
      catch (SQLException e) {
        Ln.e(e, "Could not get user treatment plan!");
      }
      finally {
        HelperManager.release();
      }
      // sort by time
      Collections.sort(expectedRecords, new Comparator<ExpectedRecord>() {
        public int compare(ExpectedRecord lhs, ExpectedRecord rhs) {
          return lhs.getRecordTime().compareTo(rhs.getRecordTime());
        }
      });
      expRecordsAdapter.addAll(expectedRecords);
      // Add mode comes from the extra and defaults to false; it also switches the adapter to short
      // rows.
      addMode =
          getIntent().getBooleanExtra(Extras.EXTRA_ADD_MODE, false);
      expRecordsAdapter.setShowShort(addMode);  
      
      // Example: after stop and restart, onRestart has cleared checkToShowTips, so showTips
      // becomes false and no tips repeat when coming back.
      if (checkToShowTips) {
    	showTips = TipsUtils.shouldShowTips(this, prefs);
      } else {
    	showTips = false;
      }
      
    }
    finally {
      HelperManager.release();
    }

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
    super.onCreateContextMenu(menu, view, info);
    // No menu is inflated in add mode; otherwise the pressed row's record is stored for the edit
    // or delete that follows.
    if (!addMode) {
      getMenuInflater().inflate(R.menu.expected_record_menu, menu);
      ExpectedRecordsAdapter.ViewWrapper wrapper = (ExpectedRecordsAdapter.ViewWrapper) view.getTag();
      expectedRecord = wrapper.getRecordWrapper().getExpRecord();
      menu.setHeaderTitle(R.string.expected_record_menu_title);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_edit:
        doSecureAction(ACTION_EDIT);
        return true;
      case R.id.menu_item_delete:
        doSecureAction(ACTION_DELETE);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.treatment_plan_group_options, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Returning false keeps the options menu from showing at all in add mode.
    if (addMode) {
      // disable all menu items from showing
      return false;
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.option_add:
        doSecureAction(ACTION_ADD);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStop() {
	  super.onStop();
	  // Set here so that a later fresh start checks tips again; onRestart overrides it whenever
	  // the activity is only coming back.
	  checkToShowTips = true;
  }
  
  @Override
  protected void onRestart() {
	  super.onRestart();
	  checkToShowTips = false;
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  //tips already showed
	  showTips = false;
	  // onRestoreInstanceState runs after onStart, so this also overrides the showTips value that
	  // onStart has just computed.
	  checkToShowTips = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // In add mode only the add-record tip is shown; otherwise the two plan-building tips are
    // shown.
    if (showTips) {
      if (!addMode) {
    	  TipsUtils.showLongTip(this, R.string.toast_tip_create_treatment_plan_3);
    	  TipsUtils.showLongTip(this, R.string.toast_tip_create_treatment_plan_4);
      } else {
    	  TipsUtils.showLongTip(this, R.string.toast_tip_add_plan_record_3);
      }    	  
    }    
  }
  
  private void doSecureAction(int action) {
    actionToPerform = action;
    // The PIN is only asked when the lock_toggle preference is on and no correct PIN has been
    // entered since the last onStart.
    if (prefs.getBoolean("lock_toggle", false) && askPinCode) {
      lockPinDialog.askPin(prefs.getString("lock_pin", null));
    }
    else {
      continueSecureAction();
    }
  }

  private void continueSecureAction() {
    switch (actionToPerform) {
      case ACTION_ADD:
        Intent addIntent = new Intent(this, AddExpectedRecordEvent.class);
        addIntent.putExtra(Extras.EXTRA_TREATMENT_PLAN, treatmentPlan);
        addIntent.putExtra(Extras.EXTRA_RECORD_GROUP, recordGroup);
        // showTips is passed on so the next screen can keep showing tips in the same flow.
        addIntent.putExtra(Extras.EXTRA_SHOW_TIPS, showTips);
        startActivity(addIntent);
        break;
      case ACTION_EDIT:
        Intent editIntent = new Intent(this, AddExpectedRecordEvent.class);
        editIntent.putExtra(Extras.EXTRA_EXPECTED_RECORD, expectedRecord);
        startActivity(editIntent);
        break;
      case ACTION_DELETE:
        // This is a soft delete: the record leaves the list, is flagged deleted with timestamps,
        // and its row is updated rather than removed; the list change stays even if the update
        // fails.
        expRecordsAdapter.remove(expectedRecord);
        expectedRecord.setDeleted(true);
        expectedRecord.setModified(new Date());
        expectedRecord.setDeletedDate(new Date());

        DatabaseHelper helper = HelperManager.getHelper(this);
        try {
          ExpectedRecordDao dao = helper.getExpectedRecordDao();
          dao.update(expectedRecord);
        }
        catch (SQLException e) {
          Ln.e(e, "Could not delete expected record.");
        }
        finally {
          HelperManager.release();
        }

        // reload alarms
        Intent intent = new Intent(this, RemindersService.class);
        // Asks RemindersService to reload all alarms once the record has been flagged as deleted.
        intent.setAction(RemindersService.ACTION_RELOAD_ALL);
        startService(intent);
        break;
    }
  }

}
