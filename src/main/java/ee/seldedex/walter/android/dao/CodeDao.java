/*
 * Gives ORMLite data access to Code rows keyed by an Integer id, keeping the library's default
 * create, read and delete behaviour with no overrides.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.Code;

import java.sql.SQLException;

public class CodeDao extends BaseDaoImpl<Code, Integer> {

	public CodeDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Code.class);
	}
	
}
