package ee.seldedex.walter.android.sync.walter;

import android.content.Context;
import android.text.format.DateFormat;

import com.j256.ormlite.dao.GenericRawResults;

import ee.seldedex.walter.android.dao.RecordDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.api.RecordSyncService;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.domain.utils.Columns;
import ee.seldedex.walter.domain.utils.Tables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import roboguice.util.Ln;

/**
 * This class implements sync procedure for records.
 *
 * @see GenericSyncTask
 */
public class RecordsSyncTask extends GenericSyncTask<Record> {

    /**
     * Subclass of GenericSyncTask for records; context, syncService and account are only handed on
     * to the superclass.
     */
    public RecordsSyncTask(Context context, RecordSyncService syncService, SyncAccount account) {
        super(context, syncService, account);

    }

    @Override
    public boolean performSync() {
        boolean sendSuccess;
        boolean receiveSuccess;

        // get date of last sync
        // if it is currently null (sync was never run)
        // we set date to be one month ago
        Calendar c = new GregorianCalendar();
        // One month back from now is used only when the account has no last sync time, so a first
        // sync sends and fetches that month alone.
        c.add(Calendar.MONTH, -1);
        if (account.getLastSyncTime() == null)
            account.setLastSyncTime(c.getTime());

        // send first, receive only if sending succeeded
        sendSuccess = send();
        // The && short-circuits, so receive() never runs after a failed send and server changes
        // wait for the next session.
        receiveSuccess = sendSuccess && receive();
        return (sendSuccess && receiveSuccess);
    }

    /**
     * Sends new or edited records from local database to server.
     *
     * @return true if and only if send sync was successful
     */
    private boolean send() {
        // find all records that were modified after last sync
        List<Record> records = findModifiedRecords(account.getLastSyncTime());
        // null means the lookup failed, so the send fails too.
        if (records == null) {
            return false;
        }
        Ln.i("Found %d records to send.", records.size());
        if (records.isEmpty()) {
            return true; // nothing to send
        }


        // send records in 10 records batches
        List<List<Record>> recordPackages = new ArrayList<List<Record>>();
        User user = new User(account.getAccountName());
        // The outer loop has no increment; i jumps to j, the first index left out of the previous
        // package. For 23 records this gives packages of 10, 10 and 3.
        for (int i = 0; i < records.size(); ) {
            List<Record> recordPackage = new ArrayList<Record>();
            int j = i;
            for (; j < records.size(); j++) {

                // define maximum package size
                if (j - i == MAX_PACKET_SIZE)
                    break;
                Record record = records.get(j);
                // Every sent record is stamped with a User built from the account name, and its
                // owner becomes that user's uuid.
                record.setUser(user);
                record.setOwner(user.getUuid());
                recordPackage.add(record);
            }
            i = j;
            recordPackages.add(recordPackage);
        }
        // end of packaging of records is done

        for (List<Record> recordPackage : recordPackages) {
            try {
                // Packages go out in order; the first failure stops the loop, so earlier packages
                // stay sent while later ones are not attempted.
                syncService.addList(account.getAccountName(), account.getAccountName(), recordPackage);
            } catch (Exception e) {
                Ln.e(e, "Could not send records package!");
                return false;
            }
        }

        Ln.d("All records successfully sent!");


        // indicate that sync was complete
        return true;
    }

    /**
     * Finds all records that were modified after given date.
     *
     * @param modificationDate date represents time of last completed sync.
     * @return list of records, or null when the lookup failed.
     */
    public List<Record> findModifiedRecords(Date modificationDate) {
        List<Record> modifiedRecords = new ArrayList<Record>();
        DatabaseHelper dbHelper = HelperManager.getHelper(context);

        try {
            // format modification date for database query
            RecordDao recordDao = dbHelper.getRecordDao();
            StringBuilder query = new StringBuilder();
            // Both sides go through STRFTIME('%s'), so the comparison is in whole seconds; >=
            // picks up records changed in the same second as the last sync.
            query.append("SELECT ").append(Columns.UUID).append(" FROM ").append(Tables.RECORD).
                    append(" WHERE ").append("(STRFTIME('%s', ").
                    append(Columns.MODIFIED).append(")) >= ").
                    append("(STRFTIME('%s','").
                    append(DateFormat.format("yyyy-MM-ddTkk:mm:ss", modificationDate)).append("'))");

            // perform query
            GenericRawResults<String[]> results = recordDao.queryRaw(query.toString());

            // save found records
            if (results != null) {
                for (String data[] : results.getResults()) {
                    // The raw query returns only uuids; each record is then loaded whole by id,
                    // one query per row.
                    Record record = recordDao.queryForId(data[0]);
                    modifiedRecords.add(record);
                }
            }

            // close results iterator
            results.close();
        } catch (SQLException e) {
            Ln.e(e, "Could not find modified records.");
            return null;
        } finally {
            // Each getHelper call here is paired with release in finally, including when the query
            // fails.
            HelperManager.release();
        }

        return modifiedRecords;
    }

    /**
     * Receives all records from server after the last sync date and merges them
     * with local database.
     *
     * @return true if and only if receive was successful
     */
    private boolean receive() {
        try {
            // Log text only; the fetch below passes the last sync time itself.
            Ln.d("Recive records form " + ISODateTimeFormat.dateTimeNoMillis().print(new DateTime(account.getLastSyncTime())));
            List<Record> records = syncService.fetchList(account.getAccountName(), account.getAccountName(), account.getAccountName(), account.getLastSyncTime());

            // write new/modified records to local database
            DatabaseHelper dbHelper = HelperManager.getHelper(context);
            try {
                RecordDao recordDao = dbHelper.getRecordDao();


                for (Record record : records) {
                    // RecordDao.update deletes and creates, so a server record with no matching
                    // local id is inserted too.
                    recordDao.update(record);
                }
                // Success is reported only if every update finished without an SQLException.
                return true;
            } catch (SQLException e) {
                Ln.e(e, "Record create(/old delete) failed.");
            } finally {
                HelperManager.release();
            }
        } catch (Exception e) {
            Ln.e(e, "Could not fetch records from server!");
        }

        return false;
    }
}
