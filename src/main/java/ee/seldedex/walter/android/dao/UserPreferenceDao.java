/*
 * Plain ORMLite DAO for UserPreference rows keyed by String; it overrides nothing, so every
 * operation is the BaseDaoImpl default.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.UserPreference;

import java.sql.SQLException;

@SuppressWarnings("deprecation")
public class UserPreferenceDao extends BaseDaoImpl<UserPreference, String> {
	
	public UserPreferenceDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, UserPreference.class);
	}

}
