/*
 * Stores treatment plans and, when a plan's id changes, carries the new id over to the reminders
 * and expected records that refer to the plan through their treatmentPlan_id column.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.TreatmentPlan;

import java.sql.SQLException;

@SuppressWarnings("deprecation")
public class TreatmentPlanDao extends BaseDaoImpl<TreatmentPlan, String> {

	private ExpectedRecordDao expRecordDao;
	private ReminderDao reminderDao;
	
	public TreatmentPlanDao(ConnectionSource connectionSource, ExpectedRecordDao expRecordDao, ReminderDao reminderDao) throws SQLException {
		super(connectionSource, TreatmentPlan.class);
		this.expRecordDao = expRecordDao;
		this.reminderDao = reminderDao;
	}
	
	@Override
	public int updateId(TreatmentPlan data, String newId) throws SQLException {
		// The children are repointed first, matched on data.getUuid() as the old id; their update
		// counts are discarded and only the plan's own count is returned.
		UpdateBuilder<Reminder, String> rUb = this.reminderDao.updateBuilder();
		rUb.updateColumnValue("treatmentPlan_id", newId).where().eq("treatmentPlan_id", data.getUuid());
		this.reminderDao.update(rUb.prepare());
		
		UpdateBuilder<ExpectedRecord, String> erUb = this.expRecordDao.updateBuilder();
		erUb.updateColumnValue("treatmentPlan_id", newId).where().eq("treatmentPlan_id", data.getUuid());
		this.expRecordDao.update(erUb.prepare());
		
		return super.updateId(data, newId);
	}
	
}
