package ee.seldedex.walter.android.sync.walter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.dao.TreatmentPlanDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.api.TreatPlanSyncService;
import ee.seldedex.walter.domain.SyncAccount;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.util.Ln;

/**
 * This class implements sync procedure for treatment plan.
 *
 * @see GenericSyncTask
 */
public class TreatmentPlanSyncTask extends GenericSyncTask<TreatmentPlan> {

    /**
     * Holds the default preferences, used to read the stored "user_id".
     */
    private SharedPreferences prefs;

    public TreatmentPlanSyncTask(Context context, TreatPlanSyncService syncService, SyncAccount account) {
        super(context, syncService, account);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The plan is received before anything is sent, and only one plan per account is handled.
     */
    @Override
    public boolean performSync() {
        TreatmentPlan serverPlan = null;

        // try to receive plan from server
        try {
            // The epoch date asks for plans regardless of age; only the first returned plan is
            // used.
            List<TreatmentPlan> plans = syncService.fetchList(account.getAccountName(), account.getAccountName(), account.getAccountName(), new Date(0));
            if (!plans.isEmpty()) {
                serverPlan = plans.get(0);
            } else Ln.e("Could not get web version!");
        } catch (Exception e) {
            Ln.e(e, "Could not fetch treatment plan from server!");
            // Only a failed fetch makes this task return false; all later database errors are
            // logged and the method still returns true.
            return false;
        }

        DatabaseHelper dbHelper = HelperManager.getHelper(context);
        try {
            TreatmentPlan appPlan = null;
            // plan stored in local database
            String userId = prefs.getString("user_id", null);
            // Without a stored user_id no local plan is looked up, so appPlan stays null and the
            // server plan, if any, is created locally.
            if (userId != null) { // user was already created
                try {
                    TreatmentPlanDao treatmentPlanDao = dbHelper.getTreatmentPlanDao();

                    QueryBuilder<TreatmentPlan, String> qb = treatmentPlanDao.queryBuilder();

                    qb.where().eq("user_id", userId);

                    appPlan = treatmentPlanDao.queryForFirst(qb.prepare());
                } catch (SQLException e) {
                    Ln.e(e, "Could not get user treatment plan!");
                }
                if (serverPlan != null) {

                    // The server plan is tied to the local user id so that a later local update or
                    // create keeps it linked to this user.
                    serverPlan.setUser(new User(userId));
                }
            }

            // update plans when necessary
            if (serverPlan != null && appPlan != null) { // have web version & have droid version
                if (serverPlan.getUuid().equals(appPlan.getUuid())) { // plan was already synced, check the time of changes

                    // Newer local changes win. When modified times are equal the server version
                    // overwrites the local one.
                    if (appPlan.getModified().after(serverPlan.getModified())) { // changes were made on phone (newer), send to server
                        Ln.d("Sending droid version to web.");
                        // The result of send is ignored, so a failed upload does not change this
                        // method's result.
                        send(appPlan);
                    } else {
                        Ln.d("Updating droid version with web version.");
                        try {

                            TreatmentPlanDao treatmentPlanDao = dbHelper.getTreatmentPlanDao();

                            treatmentPlanDao.update(serverPlan);
                        } catch (SQLException e) {
                            Ln.e(e, "SQL exception occurred while updating!");
                        }
                    }
                } else {
                    // just set plan
                    try {
                        TreatmentPlanDao treatmentPlanDao = dbHelper.getTreatmentPlanDao();

                        // there is droid version, give it the server plan's id and overwrite it
                        treatmentPlanDao.updateId(appPlan, serverPlan.getUuid());
                        treatmentPlanDao.update(serverPlan);
                        Ln.d("Changeing droid version to web version.");
                    } catch (SQLException e) {
                        Ln.e(e, "Could not delete droid version/create web version!");
                    }
                }
            } else if (appPlan == null) {
                // store sever plan, nothing is sent to server

                try {
                    TreatmentPlanDao treatmentPlanDao = dbHelper.getTreatmentPlanDao();
                    // Runs even when the fetch returned no plan, so serverPlan can be null here.
                    treatmentPlanDao.create(serverPlan);
                } catch (SQLException e) {
                    Ln.e(e, "SQL exception occurred while creating web version!");
                }
            } else if (serverPlan == null) {
                // the server has no plan yet, send droid version
                send(appPlan);
            }
        } finally {
            HelperManager.release();
        }

        return true;
    }

    /**
     * Sends a treatment plan to server, as the account's user's plan
     *
     * @param treatmentPlan represented by <code>TreatmentPlan</code> object to send
     * @return true if treatment plan was send successfully
     */
    private boolean send(TreatmentPlan treatmentPlan) {
        User user = new User(account.getAccountName());
        treatmentPlan.setUser(user);
        treatmentPlan.setOwner(user.getUuid());
        try {
            List<TreatmentPlan> plans = new ArrayList<TreatmentPlan>();
            plans.add(treatmentPlan);
            // The single plan goes out as a one-element list through the list-based service call.
            syncService.addList(account.getAccountName(), account.getAccountName(), plans);
        } catch (Exception e) {
            Ln.e(e, "Could not send treatment plan!");
            return false;
        }


        return true;
    }
}
