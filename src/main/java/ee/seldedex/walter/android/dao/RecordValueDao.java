/*
 * Stores RecordValue rows and their classificator and unit Term references through a shared
 * TermDao. Create inserts the value and then its non-null terms. Every read override, single or
 * list, replaces each reference with the Term loaded by its uuid.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.RecordValue;

import java.sql.SQLException;
import java.util.List;

public class RecordValueDao extends BaseDaoImpl<RecordValue, Integer> {
	
	private TermDao termDao;

	public RecordValueDao(ConnectionSource connectionSource, TermDao termDao) throws SQLException {
		super(connectionSource, RecordValue.class);
		this.termDao = termDao;
	}

	/**
	 * Terms are created only after the value row was inserted (result above zero).
	 */
	@Override
	public int create(RecordValue recordValue) throws SQLException {
		int result = super.create(recordValue);
		if (result > 0) {
			createForeign(recordValue);			
		}
		return result;
	}
	
	private void createForeign(RecordValue value) throws SQLException {
		if (value.getClassificator() != null) {
			termDao.create(value.getClassificator());
		}
		if (value.getUnit() != null) {
			termDao.create(value.getUnit());
		}
	}

	@Override
	public RecordValue queryForId(Integer id) throws SQLException {
		RecordValue value = super.queryForId(id);
		if (value != null) {
			queryForeign(value);
		}
		return value;
	}
	
	@Override
	public List<RecordValue> query(PreparedQuery<RecordValue> preparedQuery) throws SQLException {
		List<RecordValue> values = super.query(preparedQuery);
		if (values != null) {
			for (RecordValue value : values) {
				queryForeign(value);
			}
		}
		return values;
	}
	
	@Override
	public List<RecordValue> queryForAll() throws SQLException {
		List<RecordValue> values = super.queryForAll();
		if (values != null) {
			for (RecordValue value : values) {
				queryForeign(value);
			}
		}
		return values;
	}
	
	@Override
	public RecordValue queryForFirst(PreparedQuery<RecordValue> preparedQuery) throws SQLException {
		RecordValue value = super.queryForFirst(preparedQuery);
		if (value != null) {
			queryForeign(value);
		}
		return value;
	}
	
	/**
	 * A reference with a uuid is replaced by termDao.queryForId of that uuid. A missing reference,
	 * or one without a uuid, is set to null. A uuid with no Term row also yields null, since
	 * queryForId returns null then.
	 */
	private void queryForeign(RecordValue value) throws SQLException {
		if (value.getClassificator() != null && value.getClassificator().getUuid() != null) {
			value.setClassificator(termDao.queryForId(value.getClassificator().getUuid()));
		} else {
			value.setClassificator(null);
		}
		if (value.getUnit() != null && value.getUnit().getUuid() != null) {
			value.setUnit(termDao.queryForId(value.getUnit().getUuid()));
		} else {
			value.setUnit(null);
		}
	}
	
	/**
	 * Reports that values are not updated in place through this DAO.
	 */
	@Override
	public boolean isUpdatable() {
		return false;
	}
	
	

}
