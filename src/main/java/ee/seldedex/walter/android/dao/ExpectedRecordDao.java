/*
 * Keeps ExpectedRecord rows together with their ExpectedResult constraints, which are stored in a
 * separate table linked by expectedRecord_id. Writes insert the parent row and then each child
 * through ExpectedResultDao. Every read override refills the constraint list from that table, and
 * update is done as delete plus create.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.ExpectedResult;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class ExpectedRecordDao extends BaseDaoImpl<ExpectedRecord, String> {
	
	private ExpectedResultDao expectedResultDao;

	public ExpectedRecordDao(ConnectionSource connectionSource, ExpectedResultDao expectedResultDao) throws SQLException {
		super(connectionSource, ExpectedRecord.class);
		this.expectedResultDao = expectedResultDao;
	}

	/**
	 * Children are written only when the parent row was created (result above zero). Each child
	 * gets the parent set on it so that its expectedRecord_id holds this record's uuid. A null
	 * constraint list writes no children.
	 */
	@Override
	public int create(ExpectedRecord expRecord) throws SQLException {
		int result = super.create(expRecord);
		if (result > 0) {
			if (expRecord.getConstraints() != null) {
				for (ExpectedResult c : expRecord.getConstraints()) {
					c.setExpectedRecord(expRecord);
					expectedResultDao.create(c);
				}
			}
		}
		return result;
	}

	@Override
	public ExpectedRecord queryForId(String id) throws SQLException {
		ExpectedRecord expRecord =  super.queryForId(id);
		if (expRecord != null) {
			queryForeign(expRecord);
		}
		return expRecord;
	}

	@Override
	public List<ExpectedRecord> queryForAll() throws SQLException {
		List<ExpectedRecord> expRecords = super.queryForAll();
		if (expRecords != null) {
			for (ExpectedRecord expRecord : expRecords) {
				queryForeign(expRecord);
			}
		}
		return expRecords;
	}

	@Override
	public List<ExpectedRecord> query(PreparedQuery<ExpectedRecord> preparedQuery) throws SQLException {
		List<ExpectedRecord> expRecords = super.query(preparedQuery);
		if (expRecords != null) {
			for (ExpectedRecord expRecord : expRecords) {
				queryForeign(expRecord);
			}
		}
		return expRecords;
	}
	
	/**
	 * Reading through expectedResultDao.query also fills each constraint's classificator and unit
	 * terms. The loaded list replaces whatever the record held before.
	 */
	private void queryForeign(ExpectedRecord expRecord) throws SQLException {
		QueryBuilder<ExpectedResult, Integer> expResQb = expectedResultDao.queryBuilder();
		expResQb.where().eq("expectedRecord_id", expRecord.getUuid());
	    expRecord.setConstraints(expectedResultDao.query(expResQb.prepare()));
	}

	/**
	 * Delete removes the old constraint rows, then create inserts the record and its current list
	 * again.
	 */
	@Override
	public int update(ExpectedRecord expRecord) throws SQLException {
		delete(expRecord);
		return create(expRecord);
	}
	
	@Override
	public boolean isUpdatable() {
		return false;
	}

	/**
	 * Constraint rows are removed only when the passed object has a non-null constraint list.
	 */
	@Override
	public int delete(ExpectedRecord expRecord) throws SQLException {
		int result = super.delete(expRecord);
		if (expRecord.getConstraints() != null) {
			deleteForeign(expRecord);
		}
		return result;
	}

	@Override
	public int delete(Collection<ExpectedRecord> expRecords) throws SQLException {
		int result = super.delete(expRecords);
		for (ExpectedRecord expRecord : expRecords) {
			deleteForeign(expRecord);
		}
		return result;
	}


	private void deleteForeign(ExpectedRecord expRecord) throws SQLException {
		DeleteBuilder<ExpectedResult, Integer> db = expectedResultDao.deleteBuilder();
		db.where().eq("expectedRecord_id", expRecord.getUuid());
		expectedResultDao.delete(db.prepare());
	}

	/**
	 * Keeps non-deleted records of the plan that have a constraint whose classificator is any of
	 * the given tags. Example: tags A and B give the subquery select expectedRecord_id where
	 * classificator_id = A or classificator_id = B. The outer query then adds treatmentPlan_id =
	 * plan uuid and uuid in that list.
	 */
	public List<ExpectedRecord> findWithTags(TreatmentPlan plan, List<Term> tags) throws SQLException {
		
		QueryBuilder<ExpectedResult, Integer> rQb = expectedResultDao.queryBuilder();
		rQb.selectColumns("expectedRecord_id");
		Where<ExpectedResult, Integer> where = rQb.where();
		for (int i = 0; i < tags.size(); i++) {
			if (i > 0) {
				where.or();
			}
			where.eq("classificator_id", tags.get(i).getUuid());
		}
		
		QueryBuilder<ExpectedRecord, String> eRQb = queryBuilder();
		eRQb.where().eq("treatmentPlan_id", plan.getUuid()).and().in("uuid", rQb).and().eq("deleted", false);
		
		return this.query(eRQb.prepare());

	}


}
