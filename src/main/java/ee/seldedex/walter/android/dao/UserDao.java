/*
 * ORMLite data access object for User rows, keyed by the user's String uuid, with no queries of
 * its own.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.User;

import java.sql.SQLException;

public class UserDao extends BaseDaoImpl<User, String> {

	public UserDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, User.class);
	}

}
