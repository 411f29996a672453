/*
 * Sends the new records of one sync account to Google Health or H9 in a single CCR XML document on
 * a background executor. Records from SyncUtils.findNewRecords since the last sync time are
 * filtered by canSendToGoogleHealth. A device auth token is then fetched, and each record is
 * turned into one Result by toCCR. The last sync time is saved after a successful send, or when
 * there was nothing to send. Each failure path returns false before that point, so those records
 * are picked up again next run.
 */
package ee.seldedex.walter.android.sync.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.sync.SyncUtils;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.tags.CodingSystem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * Synchronization with Google Health:
 * 
 * 1. We first query for records that have Record.timestamp value not less than
 * SyncAccount.lastSyncTime. This ensures we will sync only new records.
 * 
 * 2. Next we check if retrieved Record is eligible for synchronization at all
 * by iterating thru it's values to find if any Classificator has the value set
 * for connector.
 * 
 * 3. All acceptable Record objects are then converted to CCR and sent to
 * Google Health.
 * 
 * 4. If all records were successfully sent, we update SyncAccount object with
 * new synchronization timestamp.
 * 
 */
public class GoogleHealthSyncTask extends RoboAsyncTask<Boolean> {

    /**
     * Each document is this header, a Body and Results wrapper holding one Result per record, then
     * the footer.
     */
    private static final String CCR_HEADER = "<ContinuityOfCareRecord xmlns=\"urn:astm-org:CCR\">";

    private static final String CCR_FOOTER = "</ContinuityOfCareRecord>";

    /**
     * Account being synced; its lastSyncTime is read at the start and updated at the end.
     */
    private SyncAccount syncAccount;

    private AccountManager accountManager;

    public GoogleHealthSyncTask(SyncAccount syncAccount) {
        accountManager = AccountManager.get(context);
        this.syncAccount = syncAccount;
    }

    public GoogleHealthSyncTask(Handler handler, SyncAccount syncAccount) {
        super(handler);
        accountManager = AccountManager.get(context);
        this.syncAccount = syncAccount;
    }

    /**
     * Constructor used by AutoSyncService; the tasks share its single-thread executor and report
     * through the given handler.
     */
    public GoogleHealthSyncTask(Executor executor, Handler handler, SyncAccount syncAccount) {
        super(handler, executor);
        accountManager = AccountManager.get(context);
        this.syncAccount = syncAccount;
    }

    @Override
    public Boolean call() throws Exception {
        // A missing last sync time becomes the epoch, so the first sync considers every record
        // that is not deleted.
        if (syncAccount.getLastSyncTime() == null) {
            syncAccount.setLastSyncTime(new Date(0));
        }
        List<Record> newRecords = SyncUtils.findNewRecords(context, syncAccount.getLastSyncTime());
        List<Record> recordsToSend = new ArrayList<Record>();
        for (Record record : newRecords) {
            // Check if this Record is eligable for synchronization.
            if (canSendToGoogleHealth(record)) {
                recordsToSend.add(record);
            }
        }
        // When no record is eligible, no token or network call is made and the sync time still
        // moves forward.
        if (!recordsToSend.isEmpty()) {
            HealthGDataClient healthClient;
            // Determine if we have H9 or Google Health account.
            if (SyncAccount.AccountType.H9.equals(syncAccount.getType())) {
                healthClient = new HealthGDataClient(GoogleHealthService.H9);
            } else {
                healthClient = new HealthGDataClient(GoogleHealthService.HEALTH);
            }
            healthClient.setProfileId(syncAccount.getProfileId());
            AccountManager accountManager = AccountManager.get(context);
            // Looks up the device account by the stored name; if it is no longer on the device the
            // run ends with false.
            Account account = findAccount(syncAccount.getAccountName());
            if (account == null) {
                Ln.e("Cannot sync. Google account not found!");
                return false;
            }
            Bundle bundle;
            try {
                // Blocking call, which is allowed here because call() runs on the executor thread.
                bundle = accountManager.getAuthToken(account, healthClient.getService().getName(), true, null, null)
                            .getResult();
            } catch (Exception e) {
                Ln.e(e, "Cannot sync. Could not get auth token!");
                return false;
            }
            // The user must grant access first: the prompt is started from the task's context and
            // this run gives up, so the sync time stays unchanged.
            if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                int flags = intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
                intent.setFlags(flags);
                context.startActivity(intent);
                return false;
            } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                healthClient.setAuthToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
            }
            StringBuilder ccr = new StringBuilder();
            ccr.append(CCR_HEADER).append("<Body><Results>");
            // All eligible records go into one document and one request.
            for (Record record : recordsToSend) {
                ccr.append(toCCR(record));
            }
            ccr.append("</Results></Body>").append(CCR_FOOTER);
            Ln.d(ccr.toString());
            try {
                // A network failure gives null.
                if (healthClient.sendResults(ccr.toString()) == null) {
                    return false;
                }
            } catch (Exception e) {
                Ln.e(e, "Sync failed! Could not send results!");
                return false;
            }
        }
        // Sync finished successfully. Now update sync timestamp.
        syncAccount.setLastSyncTime(new Date());
        // The new time is already set on the object; a failed database update is only logged and
        // the method still returns true.
        DatabaseHelper helper = HelperManager.getHelper(context);
        try {
            helper.getSyncAccountDao().update(syncAccount);
        } catch (SQLException sqle) {
            Ln.e(sqle, "Panic! Could not update sync account!");
        } finally {
            HelperManager.release();
        }
        Ln.i("Syncronization with Google Health finished!");
        return true;
    }

    /**
     * Compares each Google-type device account with the sync account's stored name and returns the
     * first match, or null.
     */
    private Account findAccount(String accountName) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].name.equals(syncAccount.getAccountName())) {
                return accounts[i];
            }
        }
        return null;
    }

    /**
     * Emits one Test per value that has non-empty text and a GOOGLE code, skipping the rest.
     * Example: value "120" with unit "mmHg" gives a Test holding an optional DateTime, a
     * Description whose Text is the code, and a TestResult with Value 120 and Unit mmHg.
     */
    private String toCCR(Record record) {
        StringBuilder sb = new StringBuilder();
        sb.append("<Result>");
        for (RecordValue value : record.getValues()) {
            if (!TextUtils.isEmpty(value.getValue()) && value.getClassificator() != null
                        && value.getClassificator().findCode(CodingSystem.GOOGLE) != null) {
                sb.append("<Test>");
                if (record.getTimestamp() != null) {
                    sb.append("<DateTime>").append("<Type><Text>Collection start date</Text></Type>");
                    // Printed as ISO 8601 without milliseconds but with the zone offset, e.g.
                    // 2011-01-03T14:05:09+02:00.
                    sb.append("<ExactDateTime>")
                                .append(ISODateTimeFormat.dateTimeNoMillis().print(
                                            new DateTime(record.getTimestamp()))).append("</ExactDateTime>");
                    sb.append("</DateTime>");
                }
                sb.append("<Description>").append("<Text>")
                            .append(value.getClassificator().findCode(CodingSystem.GOOGLE)).append("</Text>")
                            .append("</Description>");
                // The value text and unit name are HTML-escaped before they go into the XML.
                sb.append("<TestResult>").append("<Value>").append(TextUtils.htmlEncode(value.getValue()))
                            .append("</Value>");
                if (value.getUnit() != null) {
                    String unitName = value.getUnit().getName();
                    sb.append("<Units>").append("<Unit>")
                                .append(unitName != null ? TextUtils.htmlEncode(unitName) : null).append("</Unit>")
                                .append("</Units>");
                }
                sb.append("</TestResult>");
                sb.append("</Test>");
            }
        }
        sb.append("</Result>");
        return sb.toString();
    }

    /**
     * True once any value carries a GOOGLE code, whether or not its text is empty; a null values
     * list gives false.
     */
    private boolean canSendToGoogleHealth(Record record) {
        if (record.getValues() != null) {
            for (RecordValue value : record.getValues()) {
                if (value.getClassificator() != null
                            && value.getClassificator().findCode(CodingSystem.GOOGLE) != null) {
                    return true;
                }
            }
        }
        return false;
    }

}
