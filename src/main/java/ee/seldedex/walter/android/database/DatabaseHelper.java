/*
 * Opens the app's SQLite database through ORMLite, builds or rebuilds every table, and hands out
 * one lazily created DAO of each kind. The getter for a DAO that depends on others calls their
 * getters first. Asking for the record DAO thus builds the code, term and record value DAOs in
 * that order. The term, record value, expected result and reminder DAOs all share the single
 * TermDao and its cache. HelperManager holds one static instance of this class and closes it only
 * when its use count is zero.
 */
package ee.seldedex.walter.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ee.seldedex.walter.android.dao.CodeDao;
import ee.seldedex.walter.android.dao.ExpectedRecordDao;
import ee.seldedex.walter.android.dao.ExpectedResultDao;
import ee.seldedex.walter.android.dao.NoticeDao;
import ee.seldedex.walter.android.dao.RecordDao;
import ee.seldedex.walter.android.dao.RecordValueDao;
import ee.seldedex.walter.android.dao.ReminderDao;
import ee.seldedex.walter.android.dao.SyncAccountDao;
import ee.seldedex.walter.android.dao.TermDao;
import ee.seldedex.walter.android.dao.TreatmentPlanDao;
import ee.seldedex.walter.android.dao.UserDao;
import ee.seldedex.walter.android.dao.UserPreferenceDao;
import ee.seldedex.walter.domain.Code;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.ExpectedResult;
import ee.seldedex.walter.domain.Notice;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.domain.interim.RecordNotice;
import ee.seldedex.walter.domain.interim.ReminderTerm;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	private static final String DATABASE_NAME = "database.db";
	/**
	 * Raising this number makes Android call onUpgrade on an existing database, which here drops
	 * and recreates every table and so discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 1009;

	/**
	 * Each field stays null until its getter first runs, then keeps that one instance for the life
	 * of this helper.
	 */
	private UserDao userDao;
	private SyncAccountDao syncAccountDao;
	private NoticeDao noticeDao;
	private TermDao termDao;
	private CodeDao codeDao;
	private RecordDao recordDao;
	private RecordValueDao recordValueDao;
	private TreatmentPlanDao treatmentPlanDao;
	private ExpectedRecordDao expectedRecordDao;
	private ExpectedResultDao expectedResultDao;
	private ReminderDao reminderDao;
	private UserPreferenceDao userPreferenceDao;

	public DatabaseHelper(Context context) {
		// Passing null for the cursor factory makes Android use its default one.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Tables are created one at a time; if one throws, the rest are skipped and the error is
		// only logged, so a partial schema can remain and the caller sees no exception.
		try {

			TableUtils.createTable(connectionSource, SyncAccount.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Notice.class);
			TableUtils.createTable(connectionSource, Code.class);
			TableUtils.createTable(connectionSource, Term.class);
			TableUtils.createTable(connectionSource, Record.class);
			TableUtils.createTable(connectionSource, RecordValue.class);
			TableUtils.createTable(connectionSource, TreatmentPlan.class);
			TableUtils.createTable(connectionSource, ExpectedRecord.class);
			TableUtils.createTable(connectionSource, ExpectedResult.class);
			TableUtils.createTable(connectionSource, Reminder.class);
			TableUtils.createTable(connectionSource, ReminderTerm.class);
			TableUtils.createTable(connectionSource, RecordNotice.class);
			TableUtils.createTable(connectionSource, UserPreference.class);
		} catch (SQLException e) {
			Log.e(TAG, "Unable to create databases.", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
			// Passing true ignores errors for tables that don't exist, so an older database that
			// lacks any of these tables still upgrades; oldVer and newVer are only logged, and
			// every upgrade drops everything.
			TableUtils.dropTable(connectionSource, SyncAccount.class, true);
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Notice.class, true);
			TableUtils.dropTable(connectionSource, Code.class, true);
			TableUtils.dropTable(connectionSource, Term.class, true);
			TableUtils.dropTable(connectionSource, Record.class, true);
			TableUtils.dropTable(connectionSource, RecordValue.class, true);
			TableUtils.dropTable(connectionSource, TreatmentPlan.class, true);
			TableUtils.dropTable(connectionSource, ExpectedRecord.class, true);
			TableUtils.dropTable(connectionSource, ExpectedResult.class, true);
			TableUtils.dropTable(connectionSource, Reminder.class, true);
			TableUtils.dropTable(connectionSource, ReminderTerm.class, true);
			TableUtils.dropTable(connectionSource, RecordNotice.class, true);
			TableUtils.dropTable(connectionSource, UserPreference.class, true);

			// after we drop the old databases, we create the new ones
			this.onCreate(database, connectionSource);
		} catch (SQLException e) {
			// As in onCreate, a failure is only logged, and the database may be left with some
			// tables dropped but not recreated.
			Log.e(TAG, "Unable to upgrade database from version " + oldVer + " to new " + newVer, e);
		}
	}



	/**
	 * These getters are synchronized, so concurrent first calls share one DAO instance and
	 * TermDao's cache.
	 */
	public synchronized UserDao getUserDao() throws SQLException {
		if (this.userDao == null) {
			this.userDao = new UserDao(this.getConnectionSource());
		}
		return this.userDao;
	}
	
	public synchronized SyncAccountDao getSyncAccountDao() throws SQLException {
		if (this.syncAccountDao == null) {
			this.syncAccountDao = new SyncAccountDao(this.getConnectionSource());
		}
		return this.syncAccountDao;
	}
	
	public synchronized NoticeDao getNoticeDao() throws SQLException {
		if (this.noticeDao == null) {
			this.noticeDao = new NoticeDao(this.getConnectionSource());
		}
		return this.noticeDao;
	}
	
	public synchronized TermDao getTermDao() throws SQLException {
		if (this.termDao == null) {
			// Building the term DAO first builds or reuses the code DAO, through which terms
			// insert, load and delete their codes; the nested synchronized call re-enters this
			// object's lock, which Java permits.
			this.termDao = new TermDao(this.getConnectionSource(), this.getCodeDao());
		}
		return this.termDao;
	}

	public synchronized CodeDao getCodeDao() throws SQLException {
		if (this.codeDao == null) {
			this.codeDao = new CodeDao(this.getConnectionSource());
		}
		return this.codeDao;
	}
	
	public synchronized RecordDao getRecordDao() throws SQLException {
		if (this.recordDao == null) {
			// Builds the record value DAO first, which in turn builds the term DAO and then the
			// code DAO, so one call here can construct up to four DAOs.
			this.recordDao = new RecordDao(this.getConnectionSource(), this.getRecordValueDao());
		}
		return this.recordDao;
	}
	
	public synchronized RecordValueDao getRecordValueDao() throws SQLException {
		if (this.recordValueDao == null) {
			this.recordValueDao = new RecordValueDao(this.getConnectionSource(), this.getTermDao());
		}
		return this.recordValueDao;
	}

	public synchronized TreatmentPlanDao getTreatmentPlanDao() throws SQLException {
		if (this.treatmentPlanDao == null) {
			// Needs the expected record and reminder DAOs because plan id changes are pushed to
			// them; through the expected result and reminder DAOs, both end up sharing the one
			// term DAO.
			this.treatmentPlanDao = new TreatmentPlanDao(this.getConnectionSource(), this.getExpectedRecordDao(), this.getReminderDao());
		}
		return this.treatmentPlanDao;
	}
	
	public synchronized ExpectedRecordDao getExpectedRecordDao() throws SQLException {
		if (this.expectedRecordDao == null) {
			this.expectedRecordDao = new ExpectedRecordDao(this.getConnectionSource(), this.getExpectedResultDao());
		}
		return this.expectedRecordDao;
	}
	
	public synchronized ExpectedResultDao getExpectedResultDao() throws SQLException {
		if (this.expectedResultDao == null) {
			this.expectedResultDao = new ExpectedResultDao(this.getConnectionSource(), this.getTermDao());
		}
		return this.expectedResultDao;
	}
	
	public synchronized ReminderDao getReminderDao() throws SQLException {
		if (this.reminderDao == null) {
			this.reminderDao = new ReminderDao(this.getConnectionSource(), this.getTermDao());
		}
		return this.reminderDao;
	}

	public synchronized UserPreferenceDao getUserPreferenceDao() throws SQLException {
		if (this.userPreferenceDao == null) {
			this.userPreferenceDao = new UserPreferenceDao(this.getConnectionSource());
		}
		return this.userPreferenceDao;
	}
	
}
