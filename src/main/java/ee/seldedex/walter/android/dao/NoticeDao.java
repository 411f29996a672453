/*
 * Stores Notice rows and their many-to-many link to Record rows through a RecordNotice join table.
 * Create writes one join row per record, and reads rebuild the record list from the join rows.
 * Deletes clear the join rows before the notice row, and update is delete plus create.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.android.dao.interim.RecordNoticeDao;
import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.interim.RecordNotice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NoticeDao extends BaseDaoImpl<Notice, String> {
	
	/**
	 * Built by this DAO on the same connection source rather than passed in.
	 */
	private RecordNoticeDao recordNoticeDao;

	public NoticeDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Notice.class);
		this.recordNoticeDao = new RecordNoticeDao(connectionSource);
	}

	@Override
	public int create(Notice notice) throws SQLException {
		int result = super.create(notice);
		if (result > 0) {
			if (notice.getRecords() != null) {
				for (Record r : notice.getRecords()) {
					recordNoticeDao.create(new RecordNotice(notice, r));
				}
			}
		}
		return result;
	}

	@Override
	public Notice queryForId(String id) throws SQLException {
		Notice notice = super.queryForId(id);
		if (notice != null) {
			queryForeign(notice);
		}
		return notice;
	}
	
	@Override
	public Notice queryForFirst(PreparedQuery<Notice> preparedQuery) throws SQLException {
		Notice notice = super.queryForFirst(preparedQuery);
		if (notice != null) {
			queryForeign(notice);
		}
		return notice;
	}
	
	@Override
	public List<Notice> query(PreparedQuery<Notice> preparedQuery) throws SQLException {
		List<Notice> notices = super.query(preparedQuery);
		if (notices != null) {
			for (Notice notice : notices) {
				queryForeign(notice);
			}
		}
		return notices;
	}
	
	/**
	 * Collects getRecord() of every join row whose notice_id is the notice's uuid, in the order
	 * the rows came back. The records are used as the join DAO loaded them and are not re-read
	 * here.
	 */
	private void queryForeign(Notice notice) throws SQLException {
		QueryBuilder<RecordNotice, Integer> rnQb = recordNoticeDao.queryBuilder();
		rnQb.where().eq("notice_id", notice.getUuid());
		List<RecordNotice> recordNotices = recordNoticeDao.query(rnQb.prepare());
		if (recordNotices != null) {
			List<Record> records = new ArrayList<>();
			for (RecordNotice recordNotice : recordNotices) {
				records.add(recordNotice.getRecord());
			}
			notice.setRecords(records);
		}
	}

	@Override
	public int delete(Collection<Notice> notices) throws SQLException {
		for (Notice notice : notices) {
			deleteForeign(notice);
		}
		return super.delete(notices);
	}

	@Override
	public int delete(Notice notice) throws SQLException {
		deleteForeign(notice);
		return super.delete(notice);
	}
	
	   /**
	    * Removes all join rows for this notice; the notice row itself stays.
	    */
	   public void deleteForeign(Notice notice) throws SQLException {
		DeleteBuilder<RecordNotice, Integer> db = recordNoticeDao.deleteBuilder();
		db.where().eq("notice_id", notice.getUuid());
		recordNoticeDao.delete(db.prepare());
	}	

	/**
	 * Existing links are dropped and the notice's current record list is linked again.
	 */
	@Override
	public int update(Notice notice) throws SQLException {
		delete(notice);
		return create(notice);
	}
	
	/**
	 * Returns the non-deleted notices linked to the record, each with its records filled in. The
	 * subquery selects notice_id from join rows with record_id = record uuid, and the outer query
	 * keeps notices whose uuid is in that list.
	 */
	public List<Notice> findNotices(Record record) throws SQLException {
		
		QueryBuilder<RecordNotice, Integer> rnQb = recordNoticeDao.queryBuilder();
		rnQb.selectColumns("notice_id").where().eq("record_id", record.getUuid());
		
		QueryBuilder<Notice, String> nQb = queryBuilder();
		nQb.where().in("uuid", rnQb).and().eq("deleted", false);

		return this.query(nQb.prepare());
		
	}

}
