/*
 * Stores ExpectedResult rows and their two Term references, classificator and unit, through a
 * shared TermDao. Creating a result also creates its non-null terms, and reads replace each
 * reference with the Term loaded by its uuid.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.ExpectedResult;

import java.sql.SQLException;
import java.util.List;

public class ExpectedResultDao extends BaseDaoImpl<ExpectedResult, Integer> {
	
	private TermDao termDao;

	public ExpectedResultDao(ConnectionSource connectionSource, TermDao termDao) throws SQLException {
		super(connectionSource, ExpectedResult.class);
		this.termDao = termDao;
	}

	/**
	 * The result row goes in first; its terms are created only if that row was inserted.
	 */
	@Override
	public int create(ExpectedResult expectedResult) throws SQLException {
		int result = super.create(expectedResult);
		if (result > 0) {
			createForeign(expectedResult);
		}
		return result;
	}
	
	private void createForeign(ExpectedResult result) throws SQLException {
		if (result.getClassificator() != null) {
			termDao.create(result.getClassificator());
		}
		if (result.getUnit() != null) {
			termDao.create(result.getUnit());
		}
	}

	@Override
	public ExpectedResult queryForId(Integer id) throws SQLException {
		ExpectedResult expectedResult =  super.queryForId(id);
		if (expectedResult != null) {
			queryForeign(expectedResult);
		}
		return expectedResult;
	}
	
	@Override
	public List<ExpectedResult> query(PreparedQuery<ExpectedResult> preparedQuery) throws SQLException {
		List<ExpectedResult> results = super.query(preparedQuery);
		if (results != null) {
			for (ExpectedResult result : results) {
				queryForeign(result);
			}
		}
		return results;
	}
	
	/**
	 * A reference with a uuid is swapped for termDao.queryForId of that uuid. A null reference, or
	 * one without a uuid, is set to null.
	 */
	private void queryForeign(ExpectedResult result) throws SQLException {
		if (result.getClassificator() != null && result.getClassificator().getUuid() != null) {
			result.setClassificator(termDao.queryForId(result.getClassificator().getUuid()));
		} else {
			result.setClassificator(null);
		}
		if (result.getUnit() != null && result.getUnit().getUuid() != null) {
			result.setUnit(termDao.queryForId(result.getUnit().getUuid()));
		} else {
			result.setUnit(null);
		}
	}
	
	/**
	 * Reports that rows are not updated in place through this DAO.
	 */
	@Override
	public boolean isUpdatable() {
		return false;
	}
	


}
