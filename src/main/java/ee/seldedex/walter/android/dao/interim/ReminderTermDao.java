/*
 * Plain ORMLite DAO for ReminderTerm rows keyed by Integer; it overrides nothing, so every
 * operation is the BaseDaoImpl default.
 */
package ee.seldedex.walter.android.dao.interim;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.interim.ReminderTerm;

import java.sql.SQLException;

@SuppressWarnings("deprecation")
public class ReminderTermDao extends BaseDaoImpl<ReminderTerm, Integer> {

	public ReminderTermDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ReminderTerm.class);
	}
	
}
