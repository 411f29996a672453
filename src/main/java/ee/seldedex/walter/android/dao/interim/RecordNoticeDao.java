/*
 * Plain ORMLite DAO for RecordNotice rows keyed by Integer; it overrides nothing, so every
 * operation is the BaseDaoImpl default.
 */
package ee.seldedex.walter.android.dao.interim;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.interim.RecordNotice;

import java.sql.SQLException;

@SuppressWarnings("deprecation")
public class RecordNoticeDao extends BaseDaoImpl<RecordNotice, Integer> {

	public RecordNoticeDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, RecordNotice.class);
	}
	
}
