/*
 * Runs as a sticky background service that, while the "auto_sync" preference is true, keeps one
 * wake-up alarm pending. That alarm restarts the service with the PERFORM_SYNC action. Each such
 * start reads every stored sync account and queues one sync task per account on a single-thread
 * executor, then sets the alarm again, so syncs repeat as a chain of one-shot alarms. Changes to
 * "auto_sync" and "sync_interval" reschedule or cancel the alarm while the service is alive.
 * Destruction cancels the alarm, stops listening and shuts the executor down.
 */
package ee.seldedex.walter.android.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.inject.Inject;

import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.sync.google.GoogleHealthSyncTask;
import ee.seldedex.walter.android.sync.walter.WalterSyncTask;
import ee.seldedex.walter.domain.SyncAccount;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.service.RoboService;
import roboguice.util.Ln;

/**
 * Service that runs in background and initiates automatic synchronization of
 * all sync accounts.
 * 
 */
public class AutoSyncService extends RoboService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Action on the alarm's intent that makes onStartCommand sync; starts without it only
     * reschedule.
     */
    private static final String ACTION_PERFORM_SYNC = "ee.seldedex.walter.android.sync.PERFORM_SYNC";

    @Inject
    private AlarmManager alarmManager;

    @Inject
    private SharedPreferences prefs;

    /**
     * Last alarm intent built by scheduleSyncTask, kept so it can be cancelled; null until
     * auto-sync has been scheduled once.
     */
    private PendingIntent pendingIntent;

    /**
     * Handed to every sync task, so tasks for different accounts run one after another on its
     * single thread.
     */
    private ExecutorService tasksExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.i("Auto-sync service created!");
        /*
         * Preference changes are listened to only while the service is
         * running.
         */
        prefs.registerOnSharedPreferenceChangeListener(this);
        /*
         * A single thread runs the synchronization tasks one at a time.
         */
        tasksExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the sticky service; that start and any
        // other action only reschedule, without syncing.
        if (intent != null && ACTION_PERFORM_SYNC.equals(intent.getAction())) {
            Ln.d("Performing sync!");
            performSync();
        }

        // Runs on every start, so each alarm-triggered sync sets the next alarm; the alarms are
        // one-shot and the chain would stop without this call.
        scheduleSyncTask();
        /*
         * We really want this service to be sticky. If it stops due to
         * low-memory or something, it will be recreated.
         */
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Ln.i("Auto-sync service destroyed.");
        // pendingIntent is null when nothing was ever scheduled; otherwise the alarm is cancelled
        // so no sync fires after the service is gone.
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Already queued tasks may finish, but no new ones are accepted.
        tasksExecutor.shutdown();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys matter; changes to any other key are ignored.
        if ("auto_sync".equals(key)) {
            if (prefs.getBoolean(key, false)) {
                /*
                 * Automatic synchronization enabled, schedule new task.
                 */
                scheduleSyncTask();
            } else {
                // Automatic synchronization disabled, cancel pending task.
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    Ln.d("Canceling current pending task.");
                }
            }
        } else if ("sync_interval".equals(key)) {
            Ln.d("Updating scheduled synchronization task.");
            // Setting an alarm with an equal PendingIntent replaces the pending one, so the new
            // interval counts from now; with auto-sync off, scheduleSyncTask does nothing.
            scheduleSyncTask();
        }
    }

    /**
     * The preference holds milliseconds as a string, e.g. "1800000" gives 30 minutes. A missing
     * key yields "3600000", one hour, and unparsable text falls back to INTERVAL_HOUR, the same
     * value.
     */
    private long getSyncInterval() {
        long syncInterval = AlarmManager.INTERVAL_HOUR; // Default interval = 1h
        try {
            syncInterval = Long.parseLong(prefs.getString("sync_interval", "3600000"));
        } catch (NumberFormatException nfe) {
            Ln.w("Could not get sync interval. Using default.");
        }
        return syncInterval;
    }

    private void scheduleSyncTask() {
        if (prefs.getBoolean("auto_sync", false)) {
            Ln.d("Scheduling new auto sync task.");
            Intent taskIntent = new Intent(this, AutoSyncService.class);
            taskIntent.setAction(ACTION_PERFORM_SYNC);
            pendingIntent = PendingIntent.getService(getApplicationContext(), 0, taskIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            long syncInterval = getSyncInterval();
            // Uses the elapsed-realtime clock, so wall-clock changes do not move the trigger; e.g.
            // an interval of 3600000 fires one hour after this call, waking the device.
            long triggerTime = SystemClock.elapsedRealtime() + syncInterval;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
        }
    }

    private void performSync() {
        // A null list means the query failed and nothing is synced. Tasks are only queued here;
        // the method returns before any sync finishes.
        List<SyncAccount> accounts = getSyncAccounts();
        if (accounts != null) {
            for (SyncAccount account : accounts) {
                syncWithAccount(account);
            }
        }
    }

    /**
     * Returns null on a database error, otherwise every account, possibly none; the helper is
     * released in finally on both paths.
     */
    private List<SyncAccount> getSyncAccounts() {
        DatabaseHelper helper = HelperManager.getHelper(this);
        try {
            return helper.getSyncAccountDao().queryForAll();
        } catch (SQLException sqle) {
            Ln.e(sqle, "Could not get sync accounts.");
        } finally {
            HelperManager.release();
        }
        return null;
    }

    private void syncWithAccount(SyncAccount account) {
        // Google and H9 accounts go to the Google Health task, the three Walter types to the
        // Walter task, and any other type is skipped. Each task gets a new Handler made on the
        // service's main thread.
        if (SyncAccount.AccountType.GOOGLE.equals(account.getType())
                || SyncAccount.AccountType.H9.equals(account.getType())) {
            new GoogleHealthSyncTask(tasksExecutor, new Handler(), account).execute();
        } else if (SyncAccount.AccountType.WALTER_DEMO.equals(account.getType())
                || SyncAccount.AccountType.WALTER_TEST.equals(account.getType())
                || SyncAccount.AccountType.WALTER_LIVE.equals(account.getType())) {
            new WalterSyncTask(tasksExecutor, new Handler(), account).execute();
        }
    }

}
