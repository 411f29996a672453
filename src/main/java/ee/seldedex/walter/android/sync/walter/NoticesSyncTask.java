/*
 * Synchronizes notices for one account in two steps run by performSync. send collects the local
 * notices modified since the last sync time and posts them in packets. receive fetches the
 * server's notices for that time and writes each through the notice DAO. Without a stored sync
 * time the window starts one month before now. The first failing step ends the sync with false.
 */
package ee.seldedex.walter.android.sync.walter;

import android.content.Context;
import android.text.format.DateFormat;

import com.j256.ormlite.dao.GenericRawResults;

import ee.seldedex.walter.android.dao.NoticeDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.api.NoticeSyncService;
import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.utils.Columns;
import ee.seldedex.walter.domain.utils.Tables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import roboguice.util.Ln;

/**
 * Notices synchronization task.
 */
public class NoticesSyncTask extends GenericSyncTask<Notice> {

    public NoticesSyncTask(Context context, NoticeSyncService syncService, SyncAccount account) {
        super(context, syncService, account);
    }

    @Override
    public boolean performSync() {
        // Go one month backwards in time.
        Calendar cal = new GregorianCalendar();
        // The calendar starts at the current time, so this is now minus one month; it is used only
        // when the account has no sync time yet.
        cal.add(Calendar.MONTH, -1);
        if (account.getLastSyncTime() == null)
            account.setLastSyncTime(cal.getTime());
        
        // A failed send skips receive entirely.
        if (!send())
            return false;
        if (!receive())
            return false;
        
        return true;
    }
    
    private boolean send() {
        List<Notice> notices = findModifiedNotices(account.getLastSyncTime());
        // null signals a database failure; an empty list just means no notice was modified.
        if (notices == null) {
            return false;
        }
        Ln.d("Found %d notices to send.", notices.size());
        // Separate to smaller packets.
        if (!notices.isEmpty()) {
            List<List<Notice>> packets = new ArrayList<List<Notice>>();
            
            // Packets are consecutive runs of at most MAX_PACKET_SIZE (10) notices. With 12
            // notices the inner loop stops first at j = 10 and then at j = 12, giving packets of
            // 10 and 2.
            for (int i = 0; i < notices.size(); ) {
                List<Notice> packet = new ArrayList<Notice>();
                int j = i;
                for (; j < notices.size() && j - i < MAX_PACKET_SIZE; ++j) {
                
                    Notice notice = notices.get(j);
                    // Each notice gets the account name as owner before it is packed.
                    notice.setOwner(account.getAccountName());
                    packet.add(notice);
                }
                i = j;
                packets.add(packet);
            }
            
            // Send packets to service.
            for (List<Notice> packet : packets) {
                try {
                    // Each packet is sent in its own call; an exception on any packet aborts the
                    // remaining ones and fails the sync.
                    syncService.addList(account.getAccountName(),
                            account.getAccountName(), packet);
                } catch (Exception e) {
                    Ln.e(e, "Could not send notices package!");
                    return false;
                }
            }
            // Reached only after every packet went through without an exception.
            Ln.d("All notices successfully sent!");
        }
        
        return true;
    }
    
    /**
     * Loads the notices whose modified time is not earlier than date. Raw SQL picks the UUIDs,
     * comparing Unix seconds from SQLite STRFTIME('%s') on both sides, and each notice is then
     * loaded by id. Returns null if the DAO throws SQLException.
     */
    public List<Notice> findModifiedNotices(Date date) {
        List<Notice> notices = new ArrayList<Notice>();
        DatabaseHelper helper = HelperManager.getHelper(context);
        try {
            NoticeDao noticeDao = helper.getNoticeDao();
            
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(Columns.UUID).append(" FROM ")
                    .append(Tables.NOTICE).append(" WHERE (STRFTIME('%s', ")
                    .append(Columns.MODIFIED).append(")) >= (STRFTIME('%s','")
                    .append(DateFormat.format("yyyy-MM-ddTkk:mm:ss", date)).append("'))");
            
            GenericRawResults<String[]> rawResults = noticeDao.queryRaw(sql.toString());
            if (rawResults != null) {
                for (String[] queryResult : rawResults.getResults()) {
                    // queryResult[0] holds the UUID, the only column selected.
                    Notice notice = noticeDao.queryForId(queryResult[0]);
                    notices.add(notice);
                }
            }
            rawResults.close();
        } catch (SQLException e) {
            Ln.e(e, "Could not find modified notices.");
            return null;
        } finally {
            // Released in finally, so the helper is returned on both the success and the error
            // path.
            HelperManager.release();
        }
        return notices;
    }
    
    /**
     * Pulls the notices changed on the server since the last sync time and stores them locally.
     * Returns true only when the fetch and every update succeed; a fetch exception of any kind is
     * logged and yields false.
     */
    private boolean receive() {
        try {
            List<Notice> list = 
                    syncService.fetchList(account.getAccountName(), account.getAccountName(), 
                    account.getAccountName(), account.getLastSyncTime());
            
            DatabaseHelper helper = HelperManager.getHelper(context);
            try {
                NoticeDao noticeDao = helper.getNoticeDao();
                
                for (Notice notice : list) {
                    // Each fetched notice is written with update, keyed by its id; a SQLException
                    // ends the loop and the method returns false.
                    noticeDao.update(notice);
                }
                return true;
            } catch (SQLException e) {
                Ln.e(e, "Notice create(/ delete old) failed.");
            } finally {
                HelperManager.release();
            }
        } catch (Exception e) {
            Ln.e("Could not fetch notices from server!");
        }
        return false;
    }
}
