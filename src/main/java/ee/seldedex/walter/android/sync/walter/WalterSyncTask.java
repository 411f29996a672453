package ee.seldedex.walter.android.sync.walter;

import android.os.Handler;

import ee.seldedex.soap.transport.HttpsConnection;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.utils.CryptoHelper;
import ee.seldedex.walter.api.ExpRecordSyncService;
import ee.seldedex.walter.api.NoticeSyncService;
import ee.seldedex.walter.api.RecordSyncService;
import ee.seldedex.walter.api.ReminderSyncService;
import ee.seldedex.walter.api.TreatPlanSyncService;
import ee.seldedex.walter.api.impl.ExpRecordServiceSOAPImpl;
import ee.seldedex.walter.api.impl.NoticeServiceSOAPImpl;
import ee.seldedex.walter.api.impl.RecordServiceSOAPImpl;
import ee.seldedex.walter.api.impl.ReminderServiceSOAPImpl;
import ee.seldedex.walter.api.impl.TreatPlanServiceSOAPImpl;
import ee.seldedex.walter.domain.SyncAccount;

import java.net.URL;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executor;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * This class is responsible for creating, initializing and running
 * different sync adapters. It creates new sync adapter for each data type that
 * needs to be supported. For every synchronization session a new connection
 * to the server is established.
 * <p/>
 * For example: RecordsSyncTask, TreatmentPlanSynctask,RemindersSyncTask, etc.
 *
 */

public class WalterSyncTask extends RoboAsyncTask<Boolean> {

    /**
     * Base addresses for each account type; service names are added to the end of them. The
     * system property walter.sync.url, when set, replaces them.
     */
    private static final String WALTER_LIVE = "https://www.sync-live.example/WalterAPIws/";
    private static final String WALTER_TEST = "https://test.sync-server.example/WalterAPIws/";
    private static final String WALTER_DEMO = "https://demo.sync-server.example/WalterAPIws/";
    private SyncAccount account;

    public WalterSyncTask(SyncAccount account) {
        this.account = account;
    }

    public WalterSyncTask(Handler handler, SyncAccount account) {
        super(handler);
        this.account = account;
    }

    public WalterSyncTask(final Executor executor, Handler handler, SyncAccount account) {
        super(handler, executor);
        this.account = account;
    }

    /**
     * Creates and runs sync tasks.
     *
     * @return true if and only if all sync tasks were successful, false otherwise.
     */
    @Override
    public Boolean call() throws Exception {

        // establish secure connection
        HttpsConnection connection = new HttpsConnection();

        // create crypto helper that will decrypt password
        // for authentication purposes
        CryptoHelper cryptoHelper = new CryptoHelper(2);
        cryptoHelper.setPassword(account.getAccountName());
        String username = account.getAccountName();
        // The stored password is decrypted with the account name as key, so renaming an account
        // breaks decryption of its saved password.
        String password = cryptoHelper.decrypt(account.getPassword());
        URL walterServerURL;
        if (SyncAccount.AccountType.WALTER_TEST.equals(account.getType())) {
            walterServerURL = new URL(System.getProperty("walter.sync.url", WALTER_TEST));
        } else if (SyncAccount.AccountType.WALTER_DEMO.equals(account.getType())) {
            walterServerURL = new URL(System.getProperty("walter.sync.url", WALTER_DEMO));
        } else {
            walterServerURL = new URL(System.getProperty("walter.sync.url", WALTER_LIVE));
        }

        String host = walterServerURL.getHost();
        // getPort returns -1 when the URL has no port, so the scheme default (443 for https) is
        // used.
        int port = walterServerURL.getPort() > 0 ? walterServerURL.getPort() : walterServerURL.getDefaultPort();

        // set credentials for authentication
        connection.setCredentials(host, port, username, password);

        // record sync task
        RecordSyncService recordSyncService = new RecordServiceSOAPImpl(walterServerURL + "recordService", connection);
        // The tasks run one after another on the same connection. Each runs even if an earlier one
        // failed, so partial syncs are possible.
        boolean recordsSyncSuccessful = new RecordsSyncTask(context, recordSyncService, account).performSync();

        // notice sync task
        NoticeSyncService noticeSyncService = new NoticeServiceSOAPImpl(walterServerURL + "noticeService", connection);
        boolean noticesSyncSuccessful = new NoticesSyncTask(context, noticeSyncService, account).performSync();

        // treatment plan sync task
        TreatPlanSyncService treatPlanSyncService = new TreatPlanServiceSOAPImpl(walterServerURL + "treatmentPlanService", connection);
        boolean planSyncSuccessful = new TreatmentPlanSyncTask(context, treatPlanSyncService, account).performSync();

        // expected record sync task
        ExpRecordSyncService expRecordSyncService = new ExpRecordServiceSOAPImpl(walterServerURL + "expectedRecordService", connection);
        boolean expRecordsSyncSuccessful = new ExpectedRecordsSyncTask(context, expRecordSyncService, account).performSync();

        // reminders task
        ReminderSyncService remindersSyncService = new ReminderServiceSOAPImpl(walterServerURL + "reminderService", connection);
        boolean reminderSyncSuccessful = new RemindersSyncTask(context, remindersSyncService, account).performSync();
        // all sync tasks were performed - close connection to server
        connection.shutdown();
        // The session counts as successful only if all five tasks report success.
        boolean success = recordsSyncSuccessful && noticesSyncSuccessful && planSyncSuccessful && expRecordsSyncSuccessful && reminderSyncSuccessful;
        if (success) {
            // Sync session was successful, store last sync time
            // five minutes back
            Calendar c = new GregorianCalendar();
            // The saved sync time is set five minutes before now, so the next session looks back
            // far enough to also catch changes that overlapped this one.
            c.add(Calendar.MINUTE, -5);
            account.setLastSyncTime(c.getTime());

            DatabaseHelper dbHelper = HelperManager.getHelper(context);
            try {
                dbHelper.getSyncAccountDao().update(account);
            } catch (SQLException e) {
                // A failed save is only logged; the in-memory time is already changed and success
                // is still returned.
                Ln.e(e, "Panic! Could not update sync account!");
            } finally {
                HelperManager.release();
            }
        }

        return success;
    }

}
