/*
 * Finds records whose timestamp is at or after a given date and that are not marked deleted, so
 * sync tasks know what to send. It runs a raw SQL query over the record table that returns only
 * UUIDs, then loads each full record by that id through the record DAO.
 */
package ee.seldedex.walter.android.sync;

import android.content.Context;
import android.text.format.DateFormat;

import com.j256.ormlite.dao.GenericRawResults;

import ee.seldedex.walter.android.dao.RecordDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.utils.Columns;
import ee.seldedex.walter.domain.utils.Tables;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.util.Ln;

public class SyncUtils {

    /**
     * Returns an empty list when nothing matches or when a query fails; the helper is released in
     * finally.
     */
    public static List<Record> findNewRecords(Context context, Date date) {
        List<Record> records = new ArrayList<Record>();
        DatabaseHelper helper = HelperManager.getHelper(context);
        try {
            RecordDao recordDao = helper.getRecordDao();
            StringBuilder query = new StringBuilder();
            query.append("SELECT ").append(Columns.UUID);
            query.append(" FROM ").append(Tables.RECORD);
            query.append(" WHERE ");
            // STRFTIME('%s', …) turns both sides into Unix seconds, so the comparison is numeric
            // and parts below a second are dropped.
            query.append("(STRFTIME('%s', ").append(Columns.TIMESTAMP).append("))");
            query.append(" >= ");
            // Android's DateFormat gives "kk" as hours 00 to 23, and the literal T joins date and
            // time. Example: 2:05:09 pm on 3 Jan 2011 formats as 2011-01-03T14:05:09.
            query.append("(STRFTIME('%s','").append(DateFormat.format("yyyy-MM-ddTkk:mm:ss", date)).append("'))");
            query.append(" AND ");
            // Rows whose deleted column is anything but '0' are left out.
            query.append(Columns.DELETED).append("='0'");
            GenericRawResults<String[]> results = recordDao.queryRaw(query.toString());
            if (results != null) {
                for (String[] result : results.getResults()) {
                    // One extra query per matching UUID; the loaded records keep the result order.
                    records.add(recordDao.queryForId(result[0]));
                }
            }
            results.close();
        } catch (SQLException sqle) {
            Ln.e(sqle, "Could not find new records.");
        } finally {
            HelperManager.release();
        }
        return records;
    }

}
