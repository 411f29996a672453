/*
 * Synchronizes expected records for one account. performSync first pushes every local record
 * modified since the account's last sync time to the service in packets. It then fetches the
 * service's list for the same time and writes each record through the DAO. A missing last sync
 * time is set to the epoch, so the first run sends every record. Either step failing stops the
 * sync and returns false; context, service and account come from GenericSyncTask.
 */
package ee.seldedex.walter.android.sync.walter;

import android.content.Context;
import android.text.format.DateFormat;

import com.j256.ormlite.dao.GenericRawResults;

import ee.seldedex.walter.android.dao.ExpectedRecordDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.api.ExpRecordSyncService;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.utils.Columns;
import ee.seldedex.walter.domain.utils.Tables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.util.Ln;

/**
 * Sync task for synchronizing expected records.
 */
public class ExpectedRecordsSyncTask extends GenericSyncTask<ExpectedRecord> {

    public ExpectedRecordsSyncTask(Context context, ExpRecordSyncService syncService,
            SyncAccount account) {
        super(context, syncService, account);
    }

    @Override
    public boolean performSync() {
        // new Date(0) is 1970-01-01 UTC, so the modified filter in findModifiedExpRecords matches
        // every stored record on a first sync.
        if (account.getLastSyncTime() == null)
            account.setLastSyncTime(new Date(0));
        
        // Sending comes first; if it fails, nothing is fetched.
        if (!send())
            return false;
        if (!receive())
            return false;
        
        return true;
    }
    
    private boolean send() {
        List<ExpectedRecord> expRecords = findModifiedExpRecords(account.getLastSyncTime());
        // null means the database lookup failed and is reported as a failed sync; an empty list
        // succeeds with nothing sent.
        if (expRecords == null) {
            return false;
        }
        Ln.d("Found %d expected records to send!", expRecords.size());
        // Separate to smaller packets before sending.
        if (!expRecords.isEmpty()) {
            List<List<ExpectedRecord>> packets = new ArrayList<List<ExpectedRecord>>();
            // Splits the list into consecutive slices of at most MAX_PACKET_SIZE (10). For 23
            // records, i takes the values 0, 10 and 20, and the packets hold 10, 10 and 3.
            for (int i = 0; i < expRecords.size(); ) {
                List<ExpectedRecord> packet = new ArrayList<ExpectedRecord>();
                int j = i;
                for (; j < expRecords.size() && j - i < MAX_PACKET_SIZE; ++j) {
                    // Set expected record synchronization attributes.
                    ExpectedRecord erc = expRecords.get(j);
                    // Each record gets the account name as owner before it is queued.
                    erc.setOwner(account.getAccountName());
                    packet.add(erc);
                }
                i = j;
                packets.add(packet);
            }
            
            // Send packets to service.
            for (List<ExpectedRecord> packet : packets) {
                try {
                    // Packets go out in list order; the first exception returns false and later
                    // packets are not attempted.
                    syncService.addList(account.getAccountName(), account.getAccountName(), packet);
                } catch (Exception e) {
                    Ln.e(e, "Could not send expected records package!");
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns the full records whose modified time is at or after date, or null on a database
     * error. Raw SQL selects only the UUIDs, comparing both sides as Unix seconds through SQLite
     * STRFTIME('%s'), and each record is then loaded by id.
     */
    public List<ExpectedRecord> findModifiedExpRecords(Date date) {
        List<ExpectedRecord> modifiedExps = new ArrayList<ExpectedRecord>();
        DatabaseHelper helper = HelperManager.getHelper(context);
        try {
            ExpectedRecordDao dao = helper.getExpectedRecordDao();
            
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(Columns.UUID).append(" FROM ")
            .append(Tables.EXPECTED_RECORD)
            .append(" WHERE (STRFTIME('%s', ").append(Columns.MODIFIED)
                    .append(")) >= (STRFTIME('%s','")
            .append(DateFormat.format("yyyy-MM-ddTkk:mm:ss", date)).append("'))");
            
            // The cut-off date is written into the query text as a string literal rather than
            // bound as a parameter.
            GenericRawResults<String[]> rawResults = dao.queryRaw(sql.toString());
            if (rawResults != null) {
                for (String[] queryResult : rawResults.getResults()) {
                    // queryResult[0] is the UUID, the only selected column, and serves as the DAO
                    // id.
                    ExpectedRecord expRecord = dao.queryForId(queryResult[0]);
                    
                    modifiedExps.add(expRecord);
                }
            }
            rawResults.close();
        } catch (SQLException e) {
            Ln.e(e, "Could not find modified expected records.");
            return null;
        } finally {
            // Released in finally so each getHelper call is paired with a release, on the error
            // path as well.
            HelperManager.release();
        }
        return modifiedExps;
    }
    
    /**
     * Fetches records changed on the server since the last sync time and applies each with
     * dao.update. Returns true only if the fetch and every write succeed; any exception from the
     * fetch, checked or not, is logged and gives false.
     */
    private boolean receive() {
        try {
            List<ExpectedRecord> list = 
                    syncService.fetchList(account.getAccountName(), account.getAccountName(), 
                    account.getAccountName(), account.getLastSyncTime());
            
            DatabaseHelper helper = HelperManager.getHelper(context);
            try {
                ExpectedRecordDao dao = helper.getExpectedRecordDao();
                
                for (ExpectedRecord expRecord :list) {
                    dao.update(expRecord);
                }
                return true;
            } catch (SQLException e) {
                Ln.e(e, "Expected record create(/old delete) failed.");
            } finally {
                HelperManager.release();
            }           
        } catch (Exception e) {
            Ln.e("Could not fetch expected records from server!");
        }
        return false;
    }
    
}
