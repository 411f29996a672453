package ee.seldedex.walter.android.sync.walter;

import android.content.Context;
import android.text.format.DateFormat;

import com.j256.ormlite.dao.GenericRawResults;

import ee.seldedex.walter.android.dao.ReminderDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.api.ReminderSyncService;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.utils.Columns;
import ee.seldedex.walter.domain.utils.Tables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.util.Ln;

/**
 * This class implements sync procedure for reminders.
 *
 * @see GenericSyncTask
 */
public class RemindersSyncTask extends GenericSyncTask<Reminder> {

    /**
     * Reminders follow the same send-then-receive order as records, with their own defaults.
     */
    public RemindersSyncTask(Context context, ReminderSyncService syncService, SyncAccount account) {
        super(context, syncService, account);
    }

    @Override
    public boolean performSync() {
        boolean sendSuccess;
        boolean receiveSuccess;

        // Unlike records, a reminder account that never synced starts from the epoch, so the first
        // sync covers every reminder ever modified.
        if (account.getLastSyncTime() == null)
            account.setLastSyncTime(new Date(0));

        // first send, then receive only if sending succeeded
        sendSuccess = send();
        // receive() runs only after a successful send; a failed send leaves server reminders
        // unfetched this session.
        receiveSuccess = sendSuccess && receive();
        return (sendSuccess && receiveSuccess);
    }


    /**
     * Receives all reminders from server after the last sync date and merges them
     * with local database.
     *
     * @return true if and only if receive was successful
     */
    private boolean receive() {

        try {
            List<Reminder> reminders = syncService.fetchList(account.getAccountName(), account.getAccountName(),
                    account.getAccountName(), account.getLastSyncTime());

            // write new reminders local database
            DatabaseHelper dbHelper = HelperManager.getHelper(context);
            try {
                ReminderDao reminderDao = dbHelper.getReminderDao();
                for (Reminder reminder : reminders) {
                    // ReminderDao.update deletes and creates, so new server reminders are
                    // inserted too.
                    reminderDao.update(reminder);

                }
                return true;
            } catch (SQLException e) {
                Ln.e(e, "Reminder create(/ delete old) failed.");
            } finally {
                HelperManager.release();
            }
        } catch (Exception e) {
            // Any failure from the fetch or getHelper ends up here, and the method returns false.
            Ln.e("Could not fetch records from server!");
        }
        return false;
    }


    /**
     * Sends new or edited reminders from local database to server.
     *
     * @return true if send sync was successful
     */
    private boolean send() {
        // find all reminders that were modified after last sync
        List<Reminder> reminders = findModifiedReminders(account.getLastSyncTime());
        // null means the lookup failed, so the send fails too.
        if (reminders == null) {
            return false;
        }
        Ln.d("Found %d reminders to send!", reminders.size());

        if (reminders.isEmpty()) {
            return true; // nothing to send
        }

        // same tricks as with records, 10 reminders at a time
        List<List<Reminder>> reminderPackages = new ArrayList<List<Reminder>>();
        // The counter i moves to j after each package, so packages hold at most 10 reminders and
        // the last one may be smaller.
        for (int i = 0; i < reminders.size(); ) {
            List<Reminder> reminderPackage = new ArrayList<Reminder>();
            int j = i;
            for (; j < reminders.size(); j++) {
                // define maximum package size
                if (j - i == MAX_PACKET_SIZE)
                    break;
                Reminder r = reminders.get(j);
                // Reminders take the plain account name as owner, while records are given a User
                // uuid.
                r.setOwner(account.getAccountName());
                reminderPackage.add(r);

            }
            i = j;
            reminderPackages.add(reminderPackage);
        }
        // packaging of reminders is done

        for (List<Reminder> recordPackage : reminderPackages) {
            try {
                // Stops at the first failed package; packages sent before it stay on the server.
                syncService.addList(account.getAccountName(), account.getAccountName(), recordPackage);
            } catch (Exception e) {
                Ln.e(e, "Could not send reminders package!");
                return false;
            }
        }

        Ln.d("All reminders successfully sent!");

        // indicate that sync was complete
        return true;
    }

    /**
     * Finds all reminders that were modified after given date.
     *
     * @param modificationDate date represents time of last completed sync.
     * @return list of reminders, or null when the lookup failed.
     */
    public List<Reminder> findModifiedReminders(Date modificationDate) {
        List<Reminder> modifiedReminders = new ArrayList<Reminder>();
        DatabaseHelper dbHelper = HelperManager.getHelper(context);

        try {
            // format modification date for database query
            ReminderDao reminderDao = dbHelper.getReminderDao();
            StringBuilder query = new StringBuilder();
            // Matches every reminder whose modified time, in whole seconds, is at or after the
            // given date, so edits in the same second are sent again rather than missed.
            query.append("SELECT ").append(Columns.UUID).append(" FROM ").append(Tables.REMINDER).
                    append(" WHERE ").append("(STRFTIME('%s', ").
                    append(Columns.MODIFIED).append(")) >= ").
                    append("(STRFTIME('%s','").
                    append(DateFormat.format("yyyy-MM-ddTkk:mm:ss", modificationDate)).append("'))");

            // perform query
            GenericRawResults<String[]> results = reminderDao.queryRaw(query.toString());

            // save found reminders
            if (results != null) {
                for (String data[] : results.getResults()) {
                    // Each uuid row is loaded separately, giving one extra query per modified
                    // reminder.
                    Reminder reminder = reminderDao.queryForId(data[0]);
                    modifiedReminders.add(reminder);
                }
            }

            // close results iterator
            results.close();
        } catch (SQLException e) {
            Ln.e(e, "Could not find modified reminders.");
            return null;
        } finally {
            HelperManager.release();
        }

        return modifiedReminders;
    }
}
