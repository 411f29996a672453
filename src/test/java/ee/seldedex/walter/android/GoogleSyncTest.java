/*
 * Drives adding a Google health account and syncing records to it against a local HealthServer
 * stub. Before each test the stub starts with two profiles, and the google.health.host property
 * points the app at it. After each test the property is cleared and the stub stopped. The test
 * picks the second profile and stores three records, then syncs three times. The checks cover
 * which records reached which profile, that a repeated sync sends nothing again, and that a sync
 * to a stopped server keeps the last sync time unchanged.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.ListView;

import ee.seldedex.walter.android.pref.AccountsSyncSettings;
import ee.seldedex.walter.android.sync.google.AddGoogleAccountActivity;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.stubs.HealthServer;

import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GoogleSyncTest extends AppTestCase {

    private HealthServer server;

    @Before
    public void startServer() throws Exception {
        Map<String, String> profiles = new LinkedHashMap<String, String>();
        profiles.put("p1", "Mari");
        profiles.put("p2", "Mari's father");
        server = new HealthServer(profiles);
        // Port 0 lets the stub take any free port, and getPort reads back the port it bound.
        server.start(0);
        System.setProperty("google.health.host", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("google.health.host");
        server.stop();
    }

    private void syncNow(AccountsSyncSettings accounts, final int toast) throws Exception {
        // Resetting first means the wait below can only be met by the toast from this sync, not by
        // one left over from an earlier call.
        ShadowToast.reset();
        shadowOf(accounts).clickMenuItem(R.id.option_sync_now);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait is up to ten seconds for the latest toast to match the given string
                // resource. The success and failure strings tell the two outcomes apart.
                return app.getString(toast).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aPickedProfileGetsTheNewWeightAndBloodSugarRecordsOnce() throws Exception {
        User user = registerUser(true);
        Account google = new Account("mari@gmail.com", "com.google");
        // The account and its health token are placed in the shadow account manager, so the
        // account list can show the account and a token exists for it.
        shadowOf(AccountManager.get(app)).addAccount(google);
        AccountManager.get(app).setAuthToken(google, "health", "token-of-mari");

        Activity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(R.id.preferences).performClick();
        Activity settings = follow(dashboard);
        ((android.preference.PreferenceActivity) settings).getListView().performItemClick(null, 5, 5);
        AccountsSyncSettings accounts = follow(settings);
        shadowOf(accounts).clickMenuItem(R.id.option_add_account);
        // Item 0 of the add-account dialog must lead to AddGoogleAccountActivity, as the follow
        // below expects.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        AddGoogleAccountActivity add = follow(accounts);
        clickRow((ListView) add.findViewById(R.id.accounts_list), "mari@gmail.com");
        final ListView profiles = (ListView) add.findViewById(R.id.profiles_list);
        // The profiles load from the stub on another thread. The count of 2 matches the stub's p1
        // and p2.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return profiles.getAdapter().getCount() == 2;
            }
        });
        clickRow(profiles, "Mari's father");
        SyncAccount account = db().getSyncAccountDao().queryForAll().get(0);
        assertEquals("p2", account.getProfileId());
        assertEquals("Mari's father", account.getProfileName());
        assertEquals(SyncAccount.AccountType.GOOGLE, account.getType());

        GregorianCalendar measured = new GregorianCalendar();
        measured.add(GregorianCalendar.MINUTE, -1);
        // All three records are stamped one minute ago: a weight, a blood sugar and a chat
        // message. Only the first two are expected on the server.
        db().getRecordDao().create(HistoryTest.weight(user, "weight", measured, "70"));
        db().getRecordDao().create(HistoryTest.record(user, "sugar", measured, "bloodSugar",
                "breakfast.before", "bloodSugar.level", "5.5", "mmol_L"));
        db().getRecordDao().create(HistoryTest.record(user, "note", measured, "message",
                "noon", "chat_message", "Felt fine", null));
        // Handing the add screen's result back resumes the accounts screen, where the sync menu
        // item is then clicked.
        returnResult(accounts, add);
        syncNow(accounts, R.string.toast_sync_with_health_done);
        List<List<HealthServer.Test>> posts = server.posts("p2");
        // A single post reaches p2 and holds two tests, so the message record is left out. Units
        // are rendered as kg and mmol/L.
        assertEquals(1, posts.size());
        StringBuilder tests = new StringBuilder();
        for (HealthServer.Test test : posts.get(0)) {
            tests.append(test.description).append(' ').append(test.value).append(' ').append(test.unit).append(';');
        }
        assertEquals(2, posts.get(0).size());
        assertEquals(true, tests.toString().contains("Weight 70 kg;"));
        assertEquals(true, tests.toString().contains("Blood Glucose 5.5 mmol/L;"));

        // A second sync with no new records leaves p2 at one post, and p1, which was never picked,
        // has none.
        syncNow(accounts, R.string.toast_sync_with_health_done);
        assertEquals(1, server.posts("p2").size());
        assertEquals(0, server.posts("p1").size());

        db().getRecordDao().create(HistoryTest.weight(user, "later", new GregorianCalendar(), "71"));
        java.util.Date synced = db().getSyncAccountDao().queryForAll().get(0).getLastSyncTime();
        // With the stub stopped, the new 71 kg record cannot be sent. The failure toast appears
        // and the stored last sync time stays as it was before.
        server.stop();
        syncNow(accounts, R.string.toast_could_not_sync_with_health);
        assertEquals(synced, db().getSyncAccountDao().queryForAll().get(0).getLastSyncTime());
    }
}
