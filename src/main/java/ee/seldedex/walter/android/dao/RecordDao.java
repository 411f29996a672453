/*
 * Stores Record rows with their RecordValue children, linked by record_id, and keeps records that
 * have been read in a uuid-keyed cache. Reads serve the cached instance when one exists; otherwise
 * they load the values and cache the record. Deletes evict the record and remove its child rows,
 * and update is delete plus create.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.android.dao.utils.SimpleCache;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class RecordDao extends BaseDaoImpl<Record, String> {

	private RecordValueDao recordValueDao;

	/**
	 * Holds records already read, together with their values. The same instance is handed to every
	 * later reader, so a change made to it is seen by all of them until it is evicted.
	 */
	private SimpleCache<Record, String> cache;

	public RecordDao(ConnectionSource connectionSource, RecordValueDao recordValueDao) throws SQLException {
		super(connectionSource, Record.class);
		this.recordValueDao = recordValueDao;
		this.cache = new SimpleCache<Record, String>();
	}

	/**
	 * Creating does not put the record in the cache; it is cached on its first read.
	 */
	@Override
	public int create(Record record) throws SQLException {
		int results = super.create(record);
		if (results > 0) {
			if (record.getValues() != null) {
				createForeign(record);
			}
		}
		return results;
	}
	
	private void createForeign(Record record) throws SQLException {
		for (RecordValue value : record.getValues()) {
			value.setRecord(record);
			recordValueDao.create(value);
		}
	}

	@Override
	public Record queryForId(String id) throws SQLException {
		Record record = this.cache.get(id);
		if (record == null) {
			record = super.queryForId(id);
			if (record != null) {
				queryForeign(record);
				this.cache.put(id, record);
			}
		}
		return record;
	}
	
	/**
	 * Each row is looked up by uuid. A cached instance replaces the row at the same index, so its
	 * values are not reloaded; a new row gets its values loaded and is then cached. Example: rows
	 * X and Y, with only Y cached, return a fresh X and the cached Y.
	 */
	@Override
	public List<Record> query(PreparedQuery<Record> preparedQuery) throws SQLException {
		List<Record> records = super.query(preparedQuery);
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				Record record = records.get(i);
				Record cached = this.cache.get(record.getUuid());
				if (cached == null) {
					queryForeign(record);
					this.cache.put(record.getUuid(), record);
				} else {
					records.set(i, cached);
				}
			}
		}
		return records;
	}
	
	@Override
	public Record queryForFirst(PreparedQuery<Record> preparedQuery) throws SQLException {
		Record record = super.queryForFirst(preparedQuery);
		if (record != null) {
			Record cached = this.cache.get(record.getUuid());
			if (cached == null) {
				queryForeign(record);
				this.cache.put(record.getUuid(), record);
			} else {
				record = cached;
			}
		}
		return record;
	}
		

	private void queryForeign(Record record) throws SQLException {
		QueryBuilder<RecordValue, Integer> rvQb = recordValueDao.queryBuilder();
		rvQb.where().eq("record_id", record.getUuid());
		record.setValues(recordValueDao.query(rvQb.prepare()));
	}

	@Override
	public boolean isUpdatable() {
		return false;
	}



	/**
	 * Delete evicts the cached record, so after create the next read reloads it from the database.
	 */
	@Override
	public int update(Record record) throws SQLException {
		delete(record);
		return create(record);
	}
	
	@Override
	public int delete(Collection<Record> records) throws SQLException {
		for (Record record : records) {
			this.cache.remove(record.getUuid());
			deleteForeign(record);
		}
		return super.delete(records);
	}

	@Override
	public int delete(Record record) throws SQLException {
		this.cache.remove(record.getUuid());
		deleteForeign(record);
		return super.delete(record);
	}
	
	   /**
	    * Removes every RecordValue row whose record_id equals the record's uuid.
	    */
	   private void deleteForeign(Record record) throws SQLException {
		DeleteBuilder<RecordValue, Integer> db = recordValueDao.deleteBuilder();
		db.where().eq("record_id", record.getUuid());
		recordValueDao.delete(db.prepare());
	}


}
