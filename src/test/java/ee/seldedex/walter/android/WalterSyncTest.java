/*
 * Tests syncing the health data with a Walter account against a WalterSyncServer running on this
 * machine. Before each test the server starts on a free port with the single account mari/secret,
 * and the walter.sync.url system property is set to its address. After each test the property is
 * cleared and the server stopped. keepAHealthRecord fills the database and addAccount adds the
 * account through the settings screens; both tests rely on that order. The first test pushes data
 * with "sync now", wipes the local data, then pulls it back through AutoSyncService. The second
 * checks that a wrong password stores nothing.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import ee.seldedex.walter.android.pref.AccountsSyncSettings;
import ee.seldedex.walter.android.sync.AutoSyncService;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.ExpectedResult;
import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.stubs.WalterSyncServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WalterSyncTest extends AppTestCase {

    private WalterSyncServer server;

    @Before
    public void startServer() throws Exception {
        // The server checks Basic auth against this map, so only mari with password secret is let
        // in; any other password gets 401 from it.
        server = new WalterSyncServer(Collections.singletonMap("mari", "secret"));
        // Port 0 lets the system choose a free port, which getPort then reports for the URL below.
        server.start(0);
        // The server takes the service name from the last path segment, so the app's requests go
        // to this base plus a service name such as recordService.
        System.setProperty("walter.sync.url", "http://127.0.0.1:" + server.getPort() + "/WalterAPIws/");
    }

    @After
    public void stopServer() {
        // Clearing the property means later tests don't see the URL of a server that is about to
        // be stopped.
        System.clearProperty("walter.sync.url");
        server.stop();
    }

    /** Two records, a notice on the first, and a plan with a planned record and its reminder. */
    private void keepAHealthRecord(User user) throws Exception {
        // One timestamp is shared by the notice, plan, planned record and reminder, so they all
        // carry the same modified time.
        Date now = new Date();
        // The ids "first" and "second" are the ones the test later looks up with queryForId.
        Record first = HistoryTest.weight(user, "first", new GregorianCalendar(), "70");
        db().getRecordDao().create(first);
        db().getRecordDao().create(HistoryTest.weight(user, "second", new GregorianCalendar(), "71"));
        Notice notice = new Notice("notice");
        notice.setText("After the holidays");
        notice.setUserUuid(user.getUuid());
        notice.setUserFullName(user.getFullName());
        notice.setModified(now);
        // The notice is linked to the first record only, which is how the notice is found again
        // after the round trip.
        notice.setRecords(Collections.singletonList(first));
        db().getNoticeDao().create(notice);
        TreatmentPlan plan = new TreatmentPlan("plan");
        plan.setUser(user);
        plan.setModified(now);
        db().getTreatmentPlanDao().create(plan);
        ExpectedRecord planned = new ExpectedRecord("planned");
        planned.setTreatmentPlan(plan);
        planned.setRecordTime(now);
        planned.setModified(now);
        // The constraints and tags lists are created empty here because the loop below only adds
        // to them.
        planned.setConstraints(new ArrayList<ExpectedResult>());
        Reminder reminder = new Reminder();
        reminder.setUuid("reminder");
        reminder.setTreatmentPlan(plan);
        reminder.setModified(now);
        reminder.setTags(new ArrayList<Term>());
        // Each of the two tags gives one constraint of the planned record and the same term as a
        // reminder tag, so both end with 2 entries, as checked at the end of the first test.
        for (String tag : new String[] { "weight", "snack1" }) {
            ExpectedResult result = new ExpectedResult();
            result.setClassificator(TermFactoryManager.getTermFactory().getTerm(tag));
            planned.getConstraints().add(result);
            reminder.getTags().add(result.getClassificator());
        }
        db().getExpectedRecordDao().create(planned);
        db().getReminderDao().create(reminder);
    }

    /** Settings, accounts and sync, add a Walter account with this password. */
    private AccountsSyncSettings addAccount(String password) throws Exception {
        Activity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(R.id.preferences).performClick();
        Activity settings = follow(dashboard);
        ((android.preference.PreferenceActivity) settings).getListView().performItemClick(null, 5, 5);
        AccountsSyncSettings accounts = follow(settings);
        ListView list = accounts.getListView();
        layout(list);
        list.findViewById(R.id.add_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idle();
        Activity add = follow(accounts);
        ((EditText) add.findViewById(R.id.username)).setText("mari");
        // Pressing finish with the password still empty must be refused with a toast. This checks
        // the empty-password rule before the real password is entered.
        add.findViewById(R.id.finish_button).performClick();
        assertEquals(app.getString(R.string.toast_password_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.password)).setText(password);
        add.findViewById(R.id.finish_button).performClick();
        // The add screen must finish, and its result is handed back to the accounts screen before
        // that screen is returned.
        assertTrue(add.isFinishing());
        returnResult(accounts, add);
        return accounts;
    }

    private SyncAccount account() throws Exception {
        // Takes the first stored account; each test adds one account, so this is that account, and
        // the call fails if none was stored.
        return db().getSyncAccountDao().queryForAll().get(0);
    }

    private void awaitToast(final int text) throws Exception {
        // The toast text is polled until it matches, not checked once, because the sync result
        // shows up only after the click returns.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void syncNowSendsEverythingAndASecondDeviceGetsItByAutoSync() throws Exception {
        User user = registerUser(true);
        keepAHealthRecord(user);
        AccountsSyncSettings accounts = addAccount("secret");
        // The stored password differs from the typed one, so it is kept in another form than plain
        // text.
        assertNotEquals("secret", account().getPassword());
        shows(accounts.getListView(), "mari");
        shadowOf(accounts).clickMenuItem(R.id.option_sync_now);
        awaitToast(R.string.toast_sync_with_walter_done);
        assertNotNull(account().getLastSyncTime());
        // The counts match what keepAHealthRecord created: 2 records and one each of notice, plan,
        // planned record and reminder. The server keys entities by uuid, so a resent entity would
        // not raise a count.
        assertEquals(2, server.entities("mari", "recordService").size());
        assertEquals(1, server.entities("mari", "noticeService").size());
        assertEquals(1, server.entities("mari", "treatmentPlanService").size());
        assertEquals(1, server.entities("mari", "expectedRecordService").size());
        assertEquals(1, server.entities("mari", "reminderService").size());

        // Dropping the database and clearing the preferences makes this look like a second device,
        // which then registers and adds the same account again.
        dropDatabaseHelper();
        app.deleteDatabase("database.db");
        prefs.edit().clear().commit();
        registerUser(true);
        addAccount("secret");
        // Auto sync is switched on before the service is started.
        prefs.edit().putBoolean("auto_sync", true).commit();
        AutoSyncService autoSync = Robolectric.buildService(AutoSyncService.class).create().startCommand(0, 1).get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The intent of the alarm the service scheduled is taken from its PendingIntent and
        // delivered directly as start 2, instead of waiting for the alarm to fire.
        Intent perform = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        autoSync.onStartCommand(perform, 0, 2);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return account().getLastSyncTime() != null;
            }
        });
        List<Record> records = db().getRecordDao().queryBuilder().query();
        assertEquals(2, records.size());
        assertEquals(3, records.get(0).getValues().size());
        // The notice is found through record "first", so the link between notice and record came
        // back with the entities.
        assertEquals("After the holidays", db().getNoticeDao().findNotices(db().getRecordDao().queryForId("first")).get(0).getText());
        assertEquals("plan", db().getTreatmentPlanDao().queryForAll().get(0).getUuid());
        assertEquals(2, db().getExpectedRecordDao().queryForId("planned").getConstraints().size());
        assertEquals(2, db().getReminderDao().queryForId("reminder").getTags().size());
    }

    @Test
    public void aWrongPasswordFailsTheSyncAndLeavesTheLastSyncTimeUnset() throws Exception {
        keepAHealthRecord(registerUser(true));
        // With "wrong" the server answers 401, so no request reaches its store.
        AccountsSyncSettings accounts = addAccount("wrong");
        shadowOf(accounts).clickMenuItem(R.id.option_sync_now);
        awaitToast(R.string.toast_could_not_sync_with_walter);
        assertNull(account().getLastSyncTime());
        // The record service holds nothing for mari, since every request was rejected.
        assertTrue(server.entities("mari", "recordService").isEmpty());
    }
}
