/*
 * Drives the treatment plan screens end to end. The first test adds a blood-sugar check to the
 * breakfast group with the PIN lock on, edits it from daily to weekly, and deletes it. The second
 * test checks the min/max rule and the path to the record form. openBreakfast and addForm walk the
 * screens a user would. enterPin answers the lock dialog. contextItem builds the first row's
 * context menu and picks an item. restart leaves an activity and comes back to it before the test
 * reads it again.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;

import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.Reminder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class TreatmentPlanTest extends AppTestCase {

    /** The dashboard tile, then the Breakfast group of the plan. */
    private ListActivity openBreakfast(int tile) throws Exception {
        Activity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(tile).performClick();
        ListActivity groups = follow(dashboard);
        clickRow(groups.getListView(), "Breakfast");
        return follow(groups);
    }

    /** Answers the lock PIN dialog. */
    private static void enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This dialog's field has the app id R.id.text, not the platform edit id used in
        // SettingsTest.
        dialog.<EditText>findViewById(R.id.text).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.dismiss();
        idle();
    }

    /**
     * idle follows setSelection so that a selection callback posted by the spinner has run before
     * the form is read.
     */
    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    private static void limits(Activity form, String min, String max) {
        // Only the first constraint row is filled. For a blood-sugar check that row belongs to the
        // level input, as the refusal toast in the second test shows.
        ViewGroup constraint = (ViewGroup) ((ViewGroup) form.findViewById(R.id.constraints_list)).getChildAt(0);
        ((EditText) constraint.findViewById(R.id.min)).setText(min);
        ((EditText) constraint.findViewById(R.id.max)).setText(max);
    }

    /** The add form for a blood-sugar check, opened behind the PIN. */
    private AddExpectedRecordEvent addForm(ListActivity group) throws Exception {
        // The add item asks for the PIN only while the lock is on, so the helper answers it only
        // then.
        shadowOf(group).clickMenuItem(R.id.option_add);
        if (prefs.getBoolean("lock_toggle", false)) {
            enterPin("1234");
        }
        AddExpectedRecordEvent form = follow(group);
        ListActivity types = follow(form);
        clickRow(types.getListView(), "Blood sugar");
        // The type picked in the list is handed back to the waiting form as its result.
        returnResult(form, types);
        return form;
    }

    private static void contextItem(ListActivity group, int item) {
        ListView list = group.getListView();
        // Laying the list out first gives it a child at index 0 to pass as the row the menu is
        // for.
        layout(list);
        ContextMenuBuilder menu = new ContextMenuBuilder(group);
        group.onCreateContextMenu(menu, list.getChildAt(0), null);
        group.onContextItemSelected(menu.findItem(item));
        idle();
    }

    private void restart(Activity activity) {
        leave(activity);
        comeBack(activity);
    }

    @Test
    public void aDailyCheckIsPlannedEditedToWeeklyAndDeletedBehindThePin() throws Exception {
        registerUser(true);
        // The lock is switched on directly in the shared preferences, with the PIN that the later
        // enterPin calls answer.
        prefs.edit().putBoolean("lock_toggle", true).putString("lock_pin", "1234").commit();
        ListActivity breakfast = openBreakfast(R.id.treatment_plan);
        AddExpectedRecordEvent form = addForm(breakfast);
        select(form, R.id.record_group_spinner, 0);
        form.findViewById(R.id.record_time_button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:00 is shown later as 8:00 AM and stored with HOUR_OF_DAY 8.
        picker.updateTime(8, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) form.findViewById(R.id.repeat_checkbox)).setChecked(true);
        // Frequency index 1 is saved as FREQ=DAILY;INTERVAL=1 below.
        select(form, R.id.frequency_spinner, 1);
        // Shown in the list as 4.0 - 7.0 mmol/L.
        limits(form, "4", "7");
        // Adding a reminder adds a row with a time spinner; index 2 of that spinner is the notify
        // value asserted below.
        form.findViewById(R.id.add_reminder).performClick();
        ViewGroup reminder = (ViewGroup) ((ViewGroup) form.findViewById(R.id.reminders_list)).getChildAt(0);
        ((Spinner) reminder.findViewById(R.id.time)).setSelection(2);
        form.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.toast_expected_record_added), ShadowToast.getTextOfLatestToast());

        // The list is read only after leaving and coming back to it.
        restart(breakfast);
        shows(breakfast.getListView(), "Before breakfast");
        shows(breakfast.getListView(), "Daily 8:00 AM");
        shows(breakfast.getListView(), "4.0 - 7.0 mmol/L");
        ExpectedRecord planned = db().getExpectedRecordDao().queryBuilder().query().get(0);
        Calendar time = new GregorianCalendar();
        time.setTime(planned.getRecordTime());
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals("FREQ=DAILY;INTERVAL=1", planned.getRecurrence());
        List<Reminder> reminders = db().getReminderDao().queryForAll();
        // -900000 ms = -15 × 60 × 1000, so the reminder is set 15 minutes before the planned time.
        assertEquals(-900000L, reminders.get(0).getNotify().longValue());

        // Editing asks for the PIN before the form opens.
        contextItem(breakfast, R.id.menu_item_edit);
        enterPin("1234");
        form = follow(breakfast);
        restart(form);
        // After a restart the form still holds exactly the one saved reminder, with no duplicate
        // rows.
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.reminders_list)).getChildCount());
        // Frequency index 2 with day1 and day3 checked is shown in the list as Mon, Wed.
        select(form, R.id.frequency_spinner, 2);
        ((CheckBox) form.findViewById(R.id.day1_checkbox)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.day3_checkbox)).setChecked(true);
        form.findViewById(R.id.save_button).performClick();
        assertEquals(app.getString(R.string.toast_expected_record_updated), ShadowToast.getTextOfLatestToast());
        restart(breakfast);
                shows(breakfast.getListView(), "Mon, Wed");
        // The edit updates the same row: the uuid is unchanged and there is still one row.
        assertEquals(planned.getUuid(), db().getExpectedRecordDao().queryBuilder().query().get(0).getUuid());
        assertEquals(1, db().getExpectedRecordDao().countOf());

        contextItem(breakfast, R.id.menu_item_delete);
        // A wrong PIN keeps the row in the list; the right PIN on a second try removes it.
        enterPin("0000");
        assertEquals(app.getString(R.string.wrong_lock_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(1, breakfast.getListView().getAdapter().getCount());
        contextItem(breakfast, R.id.menu_item_delete);
        enterPin("1234");
        assertEquals(0, breakfast.getListView().getAdapter().getCount());
        // The delete is soft: the row stays in the table with deleted set, while the list no
        // longer shows it.
        assertTrue(db().getExpectedRecordDao().queryBuilder().query().get(0).getDeleted());
        // After the delete, the last service started carries the reminders' RELOAD_ALL action.
        assertEquals("ee.seldedex.walter.android.remind.RELOAD_ALL", lastStartedService().getAction());
    }

    @Test
    public void aMinAboveMaxIsRefusedAndAddModeOpensTheRecordForm() throws Exception {
        registerUser(true);
        ListActivity breakfast = openBreakfast(R.id.treatment_plan);
        AddExpectedRecordEvent form = addForm(breakfast);
        // Min 8 above max 5 is refused with a toast that starts with the input's name.
        limits(form, "8", "5");
        form.findViewById(R.id.save_button).performClick();
        assertEquals("Blood sugar level " + app.getString(R.string.toast_constraint_min_bigger_max),
                ShadowToast.getTextOfLatestToast());
        limits(form, "4", "7");
        form.findViewById(R.id.save_button).performClick();

        // The add-record tile goes through the same breakfast group, but picking a type there
        // opens AddRecordActivity with the type and the group filled in.
        ListActivity adding = openBreakfast(R.id.add_treatment_plan_record);
        clickRow(adding.getListView(), "Blood sugar");
        AddRecordActivity record = follow(adding);
        assertEquals("Blood sugar", ((android.widget.TextView) record.findViewById(R.id.record_type_text)).getText().toString());
        shows(record.findViewById(R.id.record_group_text), "At breakfast");
    }
}
