/*
 * Stores Reminder rows with their tag Terms, linked through a ReminderTerm join table. Create
 * writes each tag term and a join row, and reads load the tags with a subquery over the join
 * table. Deletes clear the join rows first, and update is delete plus create. Both findWithTags
 * variants require every given tag to be present.
 */
package ee.seldedex.walter.android.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import ee.seldedex.walter.android.dao.interim.ReminderTermDao;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.interim.ReminderTerm;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class ReminderDao extends BaseDaoImpl<Reminder, String> {

	private TermDao termDao;
	/**
	 * Built here on the same connection source rather than passed in.
	 */
	private ReminderTermDao rtDao;

	public ReminderDao(ConnectionSource connectionSource, TermDao termDao) throws SQLException {
		super(connectionSource, Reminder.class);
		this.termDao = termDao;
		this.rtDao = new ReminderTermDao(connectionSource); 
	}

	/**
	 * For each tag, the term is created through termDao before its join row is written. Nothing is
	 * written for the tags if the reminder row was not inserted.
	 */
	@Override
	public int create(Reminder reminder) throws SQLException {
		int results = super.create(reminder);
		if (results > 0) {
			if (reminder.getTags() != null) {
				for (Term term : reminder.getTags()) {
					termDao.create(term);
					rtDao.create(new ReminderTerm(reminder, term));
				}
			}
		}
		return results;
	}

	@Override
	public Reminder queryForId(String id) throws SQLException {
		Reminder reminder = super.queryForId(id);
		if (reminder != null) {
			queryForeign(reminder);
		}
		return reminder;
	}

	@Override
	public List<Reminder> query(PreparedQuery<Reminder> preparedQuery) throws SQLException {
		List<Reminder> reminders = super.query(preparedQuery);
		if (reminders != null) {
			for (Reminder reminder : reminders) {
				queryForeign(reminder);
			}
		}
		return reminders;
	}
	
	@Override
	public Reminder queryForFirst(PreparedQuery<Reminder> preparedQuery) throws SQLException {
		Reminder reminder = super.queryForFirst(preparedQuery);
		if (reminder != null) {
			queryForeign(reminder);
		}
		return reminder;
	}
	
	/**
	 * The tag list is every Term whose uuid is among the term_id values of join rows with
	 * reminder_id equal to the reminder's uuid, fetched in one query.
	 */
	private void queryForeign(Reminder reminder) throws SQLException {
		QueryBuilder<ReminderTerm, Integer> rtQb = rtDao.queryBuilder();
		rtQb.selectColumns("term_id").where().eq("reminder_id", reminder.getUuid());
		QueryBuilder<Term, String> tQb = termDao.queryBuilder();
		tQb.where().in("uuid", rtQb);
		reminder.setTags(termDao.query(tQb.prepare()));
	}

	@Override
	public int update(Reminder reminder) throws SQLException {
		delete(reminder);
		return create(reminder);
	}

	@Override
	public int delete(Reminder reminder) throws SQLException {
		deleteForeign(reminder);
		return super.delete(reminder);
	}

	@Override
	public int delete(Collection<Reminder> datas) throws SQLException {
		for (Reminder reminder : datas) {
			deleteForeign(reminder);
		}
		return super.delete(datas);
	}

	
	private void deleteForeign(Reminder reminder) throws SQLException {
		DeleteBuilder<ReminderTerm, Integer> db = rtDao.deleteBuilder();
		db.where().eq("reminder_id", reminder.getUuid());
		rtDao.delete(db.prepare());
	}

	/**
	 * Each tag adds an "and uuid in" subquery of reminder_id values for that term, so a reminder
	 * must carry all the tags. Example: tags A and B give deleted = '0' and uuid in (reminders
	 * tagged A) and uuid in (reminders tagged B). An empty tag list leaves only the deleted
	 * filter.
	 */
	public List<Reminder> findWithTags(List<Term> tags) throws SQLException {
		
		QueryBuilder<Reminder, String> rmQb  = queryBuilder();
		
		Where<Reminder, String> where = rmQb.where().eq("deleted", "0");
		
		for (int i = 0; i < tags.size(); i++ ) {
			QueryBuilder<ReminderTerm, Integer> rQb = rtDao.queryBuilder();
			rQb.selectColumns("reminder_id").where().eq("term_id", tags.get(i).getUuid());
	        where.and().in("uuid", rQb);
		}
		
        return this.query(rmQb.prepare());

	}
	
	
	/**
	 * Applies the same all-tags filter as above, also limited to reminders of the given plan and
	 * compared against deleted = false.
	 */
	public List<Reminder> findWithTags(TreatmentPlan plan, List<Term> tags) throws SQLException {
		
		QueryBuilder<Reminder, String> rmQb  = queryBuilder();
		
		Where<Reminder, String> where = rmQb.where().eq("treatmentPlan_id", plan.getUuid()).and().eq("deleted", false);
		
		for (int i = 0; i < tags.size(); i++ ) {
			QueryBuilder<ReminderTerm, Integer> rQb = rtDao.queryBuilder();
			rQb.selectColumns("reminder_id").where().eq("term_id", tags.get(i).getUuid());
	        where.and().in("uuid", rQb);
		}
		
        return this.query(rmQb.prepare());

	}
}
