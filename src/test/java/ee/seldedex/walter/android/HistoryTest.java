/*
 * Builds records the way the add-record form stores them and checks the history screen against
 * them. Each record gets three values: its type, its group, and the input with value and unit. All
 * are resolved to terms through TermFactoryManager, and weight fills them for a weight in
 * kilograms. The first test pages the history by day and by week, attaches a notice to two ticked
 * records, opens a record's info and deletes one through the context menu. The second test opens a
 * record whose user is gone.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTestCase {

    /** A weight record as the add-record form writes one. */
    static Record weight(User user, String uuid, Calendar time, String kg) {
        // The group snack1 and the input weight_of_a_person are term ids, resolved in record.
        return record(user, uuid, time, "weight", "snack1", "weight_of_a_person", kg, "kg");
    }

    /** A record of type in group with one value, as the add-record form writes one. */
    static Record record(User user, String uuid, Calendar time, String type, String group, String input,
            String value, String unit) {
        Record record = new Record(uuid);
        record.setUser(user);
        record.setOwner(user.getUuid());
        record.setTimestamp(time.getTime());
        record.setCreated(new java.util.Date());
        record.setModified(record.getCreated());
        List<RecordValue> values = new ArrayList<RecordValue>();
        // Only the input part carries a value and a unit. The type and group parts hold nulls for
        // both.
        String[][] parts = { { type, null, null }, { group, null, null }, { input, value, unit } };
        for (String[] part : parts) {
            RecordValue recordValue = new RecordValue();
            recordValue.setClassificator(TermFactoryManager.getTermFactory().getTerm(part[0]));
            recordValue.setValue(part[1]);
            // A null unit stays null rather than being looked up as a term.
            recordValue.setUnit(part[2] == null ? null : TermFactoryManager.getTermFactory().getTerm(part[2]));
            values.add(recordValue);
        }
        record.setValues(values);
        return record;
    }

    private static List<String> shown(final ListView list) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // After the adapter reports rows, the sleep and idle give any further loading on another
        // thread time to reach the list before the rows are read.
        Thread.sleep(200);
        idle();
        // The 4000 px tall layout gives each row a child view, so getChildAt reaches all of them.
        layout(list);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.record_value)).getText().toString().trim());
        }
        return values;
    }

    @Test
    public void theHistoryShowsAPeriodsRecordsTakesNoticesAndDeletes() throws Exception {
        User user = registerUser(true);
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        Calendar otherDay = (Calendar) today.clone();
        // On a Monday otherDay is the next day, and on any other day the previous one. The paging
        // item below follows the same step, and the week view is expected to hold both days.
        int step = today.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 1 : -1;
        otherDay.add(Calendar.DATE, step);
        today.set(Calendar.MINUTE, 5);
        db().getRecordDao().create(weight(user, "early", today, "70"));
        today.set(Calendar.MINUTE, 10);
        db().getRecordDao().create(weight(user, "late", today, "71"));
        db().getRecordDao().create(weight(user, "other", otherDay, "72"));
        Calendar lastYear = (Calendar) today.clone();
        lastYear.add(Calendar.YEAR, -1);
        // Setting the same day of year one year back keeps this record out of the day and week
        // views, while it still counts among the four rows at the end.
        lastYear.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
        db().getRecordDao().create(weight(user, "lastYear", lastYear, "69"));

        Activity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(R.id.records_history).performClick();
        RecordsHistoryActivity history = follow(dashboard);
        ListView list = history.getListView();
        // Today's two weights come newest first: 71 at 0:10 before 70 at 0:05.
        assertEquals("[71.0, 70.0]", shown(list).toString());
        shadowOf(history).clickMenuItem(step > 0 ? R.id.option_forward : R.id.option_back);
        assertEquals("[72.0]", shown(list).toString());
        // The week view holds otherDay's 72 and today's 70 and 71, but not last year's record.
        shadowOf(history).clickMenuItem(R.id.option_one_week);
        assertEquals(3, shown(list).size());

        shadowOf(history).clickMenuItem(R.id.option_select);
        // The row clicked is the late record, and the info screen followed below is expected to
        // carry that record.
        clickRow(list, "71.0");
        // The check boxes of the 71 and 72 rows are ticked by hand, so the notice goes to the late
        // and other records.
        for (int i = 0; i < list.getChildCount(); i++) {
            String texts = Start.texts(list.getChildAt(i)).toString();
            if (texts.contains("71") || texts.contains("72")) {
                ((CheckBox) list.getChildAt(i).findViewById(R.id.check_box)).setChecked(true);
            }
        }
        // The notice dialog's text is saved for the ticked records. The other record is checked
        // below to hold it.
        shadowOf(history).clickMenuItem(R.id.option_notice);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.<android.widget.EditText>findViewById(R.id.text).setText("Before the trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        RecordInfoActivity info = follow(history);
        assertEquals("late", ((Record) info.getIntent().getSerializableExtra("ee.seldedex.walter.android.RECORD")).getUuid());
        shows(content(info), "Weight");
        shows(info.findViewById(R.id.notices), "Before the trip");
        // The notice shows the name of the registered user as well as its text.
        shows(info.findViewById(R.id.notices), "Mari Maasikas");
        Record other = db().getRecordDao().queryForId("other");
        assertEquals("Before the trip", db().getNoticeDao().findNotices(other).get(0).getText());

        // The context menu is built for the first row, and its delete item is chosen directly, as
        // a long press would do.
        View row = list.getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(history);
        history.onCreateContextMenu(menu, row, null);
        history.onContextItemSelected(menu.findItem(R.id.menu_item_delete));
        idle();
        // The list drops to two rows while countOf stays at 4. The record is flagged deleted with
        // a date, not removed from the table.
        assertEquals(2, list.getAdapter().getCount());
        Record deleted = db().getRecordDao().queryBuilder().where().eq("deleted", true).queryForFirst();
        assertTrue(deleted.getDeletedDate() != null);
        assertEquals(4, db().getRecordDao().countOf());
    }

    @Test
    public void aRecordOfAUserWhoIsGoneSendsToTheWizard() throws Exception {
        // The user row is deleted before the info screen opens, so the screen finishes and starts
        // WelcomeActivity instead.
        User user = registerUser(true);
        // The record is never stored. It reaches the screen only as a serializable extra.
        Record record = weight(user, "kept", new GregorianCalendar(), "70");
        db().getUserDao().delete(user);
        RecordInfoActivity info = start(RecordInfoActivity.class, new android.content.Intent(app, RecordInfoActivity.class)
                .putExtra("ee.seldedex.walter.android.RECORD", record));
        assertTrue(info.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
