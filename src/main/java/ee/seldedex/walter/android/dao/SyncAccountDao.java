/*
 * Gives ORMLite data access to SyncAccount rows keyed by an Integer id, with the library's default
 * behaviour and no overrides.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.SyncAccount;

import java.sql.SQLException;

public class SyncAccountDao extends BaseDaoImpl<SyncAccount, Integer> {

	public SyncAccountDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, SyncAccount.class);
	}
	
}
