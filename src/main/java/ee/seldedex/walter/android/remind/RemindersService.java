/*
 * Background service that loads the user's treatment plan, works out the next occurrence of each
 * expected record, turns the attached reminders into timed notifications, and drives the
 * home-screen widget. Each start intent carries an action that is handled on a private handler
 * thread, so all list and index state is read and written by that single thread in arrival order.
 * A full reload fills the plan and reminders, then the upcoming occurrence list is rebuilt, then
 * the reminder list, then the widget is drawn and due reminders are fired. Each stage reschedules
 * itself through AlarmManager by sending a later intent back to this service, so the cycle keeps
 * running without any caller.
 */
package ee.seldedex.walter.android.remind;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.QueryBuilder;

import ee.seldedex.walter.android.AddRecordActivity;
import ee.seldedex.walter.android.R;
import ee.seldedex.walter.android.TermFactoryManager;
import ee.seldedex.walter.android.dao.ExpectedRecordDao;
import ee.seldedex.walter.android.dao.ReminderDao;
import ee.seldedex.walter.android.dao.TreatmentPlanDao;
import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.utils.ExpRecordUtils;
import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;

import roboguice.service.RoboService;
import roboguice.util.Ln;

public class RemindersService extends RoboService {

    /**
     * Full cycle: reload the plan and reminders from the database, then run every later stage.
     */
    public static final String ACTION_RELOAD_ALL = "ee.seldedex.walter.android.remind.RELOAD_ALL";

    /**
     * Recomputes occurrences and reminders from the already loaded plan without touching the
     * database.
     */
    public static final String ACTION_UPDATE_EXP_RECORDS = "ee.seldedex.walter.android.remind.UPDATE_EXP_RECORDS";

    public static final String ACTION_CHECK_REMINDERS = "ee.seldedex.walter.android.remind.CHECK_REMINDERS";

    public static final String ACTION_UPDATE_WIDGET = "ee.seldedex.walter.android.remind.UPDATE_WIDGET";

    /**
     * The next and previous actions move the widget's index; their PendingIntents differ only by
     * action, which is enough to keep them distinct.
     */
    public static final String ACTION_SHOW_NEXT = "ee.seldedex.walter.android.remind.NEXT";

    public static final String ACTION_SHOW_PREVIOUS = "ee.seldedex.walter.android.remind.PREVIOUS";

    /**
     * Retry delay used when the user id or plan is missing, and poll delay when no occurrence is
     * upcoming.
     */
    private static final long HALF_OF_HOUR = 30 * 60 * 1000L;

    /**
     * Margin added after the earliest occurrence so that, when the refresh runs, that occurrence
     * is already past and the next one is computed.
     */
    private static final long HALF_OF_MINUTE = 30 * 1000L;

    /**
     * Polling interval for reminder checks when nothing is scheduled.
     */
    private static final long FIFTEEN_MINUTES = 15 * 60 * 1000L;

    @Inject
    private SharedPreferences prefs;

    @Inject
    private AlarmManager alarmManager;

    @Inject
    private NotificationManager notificationManager;

    /**
     * Cached between commands; only a reload replaces it, while the other actions reuse it.
     */
    private TreatmentPlan treatmentPlan;

    /**
     * Next occurrence of each expected record, sorted so index 0 is the head used for scheduling
     * and the widget's first page.
     */
    private List<ExpRecordInstance> upExpRecords;

    /**
     * Pending reminder instances sorted by notify time; checkForReminders depends on that order to
     * stop at the first future entry.
     */
    private List<ReminderInstance> upReminders;

    private DateFormat dateFormat;

    private DateFormat timeFormat;

    private AppWidgetManager appWidgetManager;

    private TermFactory termFactory;

    /**
     * Runs every command on one background looper, keeping database work off the main thread and
     * serialising access to the fields above.
     */
    private Handler tasksHandler;

    /**
     * Colour table indexed by the "remind_color" preference when setting the notification LED.
     */
    private int[] ledColors;

    private Resources res;

    /**
     * Index of the occurrence shown in the widget; it lives only as long as the service instance
     * and is clamped against the list size on each redraw.
     */
    private int current = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        upExpRecords = new ArrayList<ExpRecordInstance>();
        upReminders = new ArrayList<ReminderInstance>();

        res = getResources();

        // The thread is started before its looper is taken; onDestroy quits that looper so the
        // thread ends with the service.
        HandlerThread tasksThread = new HandlerThread(RemindersService.class.getName());
        tasksThread.start();
        tasksHandler = new Handler(tasksThread.getLooper());

        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        appWidgetManager = AppWidgetManager.getInstance(this);

        ledColors = getResources().getIntArray(R.array.led_colors);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tasksHandler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, and that case does
        // nothing until a real action arrives.
        if (intent != null) {

            final String action = intent.getAction();
            Ln.d(action);

            tasksHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Refreshed before any stage runs, because the reload, widget and notification
                    // code all resolve terms through it.
                    termFactory = TermFactoryManager.getTermFactory();

                    if (ACTION_RELOAD_ALL.equals(action)) {
                        // The order matters: reminders are attached during the reload, occurrences
                        // must exist before reminder instances are made, and the widget and checks
                        // read both lists.
                        reloadAll();
                        updateUpcomingExpRecordsList();
                        updateUpcomingRemindersList();

                        updateWidget(ACTION_UPDATE_WIDGET);
                        checkForReminders();
                    } else if (ACTION_UPDATE_EXP_RECORDS.equals(action)) {
                        updateUpcomingExpRecordsList();
                        updateUpcomingRemindersList();
                        updateWidget(ACTION_UPDATE_WIDGET);
                        checkForReminders();
                    } else if (ACTION_SHOW_NEXT.equals(action) || ACTION_SHOW_PREVIOUS.equals(action)
                            || ACTION_UPDATE_WIDGET.equals(action)) {
                        updateWidget(action);
                    } else if (ACTION_CHECK_REMINDERS.equals(action)) {
                        checkForReminders();
                    }

                }
            });

        }
        // Asks the system to recreate the service after it is killed, so the handler thread and
        // alarms keep working.
        return START_STICKY;
    }

    private void reloadAll() {
        // Both lists are cleared first, so if the user id or plan is missing the widget and checks
        // see empty lists until a retry succeeds.
        upExpRecords.clear();
        upReminders.clear();

        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            Ln.e("User id is missing. Scheduing delayed update check!");
            // Missing user id: nothing is loaded and a full reload is retried in 30 minutes.
            scheduleDelayed(ACTION_RELOAD_ALL, HALF_OF_HOUR);
            return;
        }

        treatmentPlan = loadUserTreatmentPlan(userId);

        if (treatmentPlan != null) {
            Ln.i("Treatment plan loaded!");
            // Reminders are attached to each expected record here and later copied into reminder
            // instances by updateUpcomingRemindersList.
            loadRemindersForExpRecords();
        } else {
            Ln.w("Could not load user treatment plan.");
            scheduleDelayed(ACTION_RELOAD_ALL, HALF_OF_HOUR);

        }
    }

    /**
     * Redraws the widget from upExpRecords, moving the current index first when the action is next
     * or previous.
     */
    private void updateWidget(String action) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.reminder_widget);

        if (upExpRecords.size() > 0) {
            ExpRecordInstance instanceToShow;
            int total = upExpRecords.size();
            // Clamping trace with 3 items: NEXT from index 1 gives 2, NEXT again stays at 2, and
            // PREVIOUS from 0 stays at 0.
            if (ACTION_SHOW_NEXT.equals(action)) {
                if (current < total - 1) {
                    current++;
                } else {
                    current = total - 1;
                }
            } else if (ACTION_SHOW_PREVIOUS.equals(action)) {
                if (current > 0) {
                    current--;
                } else {
                    current = 0;
                }
            } else if (current > total - 1) {
                // list has shrunk, start again from the first record
                current = 0;
            }

            instanceToShow = upExpRecords.get(current);

            ExpectedRecord expectedRecord = instanceToShow.getExpectedRecord();
            RecordType type = ExpRecordUtils.findType(termFactory, expectedRecord);
            RecordGroup group = ExpRecordUtils.findGroup(termFactory, expectedRecord);
            if (type != null) {
                views.setTextViewText(R.id.description, ResourceUtils.getName(this, type));
            }
            if (group != null) {
                views.setTextViewText(R.id.group, ResourceUtils.getName(this, group));
            }
            views.setTextViewText(R.id.time, timeFormat.format(instanceToShow.getRecordTime()));

            Intent addRecordIntent = new Intent(this, AddRecordActivity.class);
            if (type != null) {
                addRecordIntent.putExtra(Extras.EXTRA_RECORD_TYPE_UUID, type.getUuid());
            }
            if (group != null) {
                addRecordIntent.putExtra(Extras.EXTRA_RECORD_GROUP_UUID, group.getUuid());
            }
            // Tapping the widget body opens the add-record screen prefilled with the shown
            // occurrence's type and group when they are known.
            PendingIntent addPendingIntent = PendingIntent.getActivity(this, 0, addRecordIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.remind_widget, addPendingIntent);

            Intent nextBtnIntent = new Intent(this, RemindersService.class);
            nextBtnIntent.setAction(ACTION_SHOW_NEXT);
            PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextBtnIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent previousBtnIntent = new Intent(this, RemindersService.class);
            previousBtnIntent.setAction(ACTION_SHOW_PREVIOUS);
            PendingIntent previousPendingIntent = PendingIntent.getService(this, 0, previousBtnIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // At the first item the back button is drawn disabled and gets no click intent; the
            // forward button is handled the same way at the last item.
            if (current == 0) {
                views.setImageViewResource(R.id.backward_button, R.drawable.disabled_backward);
            } else {
                views.setImageViewResource(R.id.backward_button, R.drawable.default_backward);
                views.setOnClickPendingIntent(R.id.backward_button_layout, previousPendingIntent);
            }

            if (current == total - 1) {
                views.setImageViewResource(R.id.forward_button, R.drawable.disabled_forward);
            } else {
                views.setImageViewResource(R.id.forward_button, R.drawable.default_forward);
                views.setOnClickPendingIntent(R.id.forward_button_layout, nextPendingIntent);
            }
        } else {
            // With no occurrences, the text is blanked, both arrows are disabled and no click
            // intents are attached.
            views.setTextViewText(R.id.description, "");
            views.setTextViewText(R.id.group, "");
            views.setTextViewText(R.id.time, "");
            views.setImageViewResource(R.id.forward_button, R.drawable.disabled_forward);
            views.setImageViewResource(R.id.backward_button, R.drawable.disabled_backward);
        }

        // Pushes the same views to every instance of the widget.
        appWidgetManager.updateAppWidget(new ComponentName(this, ReminderWidget.class), views);
    }

    /**
     * Returns the first plan stored for the user, with its non-deleted expected records attached,
     * or null when no plan exists or a query fails.
     */
    private TreatmentPlan loadUserTreatmentPlan(String userId) {
        TreatmentPlan plan = null;
        // Every getHelper call here is paired with HelperManager.release in finally, so the helper
        // is released even when a query throws.
        DatabaseHelper helper = HelperManager.getHelper(this);

        try {
            TreatmentPlanDao tPlanDao = helper.getTreatmentPlanDao();
            tPlanDao.initialize();
            QueryBuilder<TreatmentPlan, String> tQb = tPlanDao.queryBuilder();
            tQb.where().eq("user_id", userId);

            plan = tPlanDao.queryForFirst(tQb.prepare());
            if (plan != null) {
                ExpectedRecordDao expRecordDao = helper.getExpectedRecordDao();
                QueryBuilder<ExpectedRecord, String> eQb = expRecordDao.queryBuilder();
                eQb.where().eq("treatmentPlan_id", plan.getUuid()).and()
                        .eq("deleted", false);
                // Expected records are loaded only when a plan was found; a failure at this point
                // still returns the plan without its records.
                plan.setExpectedRecords(expRecordDao.query(eQb.prepare()));
            }
        } catch (SQLException e) {
            Ln.e(e, "Could not get user treatment plan/load expected records!");
        } finally {
            HelperManager.release();
        }

        return plan;
    }

    /**
     * For each expected record, looks up the plan's reminders that match the record's tags and
     * stores them on the record.
     */
    private void loadRemindersForExpRecords() {
        if (treatmentPlan != null && treatmentPlan.getExpectedRecords() != null) {
            DatabaseHelper helper = HelperManager.getHelper(this);
            try {
                ReminderDao reminderDao = helper.getReminderDao();
                for (ExpectedRecord expRecord : treatmentPlan.getExpectedRecords()) {
                    List<Term> tags = ExpRecordUtils.findTags(termFactory, expRecord);

                    List<Reminder> reminders = reminderDao.findWithTags(treatmentPlan, tags);
                    expRecord.setReminders(reminders);
                }
            } catch (SQLException e) {
                Ln.e(e, "Could not load reminders for exp. records!");
            } finally {
                HelperManager.release();
            }

        }
    }

    /**
     * Request code 0 with this service as target means one alarm per action: scheduling the same
     * action again replaces the earlier alarm instead of adding another.
     */
    private void scheduleDelayed(String action, long delay) {
        Intent intent = new Intent(this, RemindersService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device at the given wall-clock time, and a delay that is already
        // past fires at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
    }

    /**
     * Rebuilds the list of next occurrences after now, then schedules its own next refresh.
     */
    private void updateUpcomingExpRecordsList() {
        upExpRecords.clear();
        if (treatmentPlan != null && treatmentPlan.getExpectedRecords() != null) {
            for (ExpectedRecord expRecord : treatmentPlan.getExpectedRecords()) {
                ExpRecordInstance instance = calculateNext(expRecord, new Date());
                if (instance != null) {
                    upExpRecords.add(instance);
                }
            }
        }

        // Sorted by ExpRecordInstance's natural order; the head of the list then decides when the
        // next refresh runs.
        Collections.sort(upExpRecords);

        Ln.d("%d upcoming expected records in list.", upExpRecords.size());
        if (upExpRecords.size() == 0) {
            scheduleDelayed(ACTION_UPDATE_EXP_RECORDS, HALF_OF_HOUR);
            Ln.d("Exp. records update scheduled after %d ms", HALF_OF_HOUR);
        } else {
            ExpRecordInstance first = upExpRecords.get(0);

            // Example: the first occurrence is at 10:00 and it is 09:40, so the delay is 1,200,000
            // + 30,000 = 1,230,000 ms, just after that occurrence has passed.
            long delay = first.getRecordTime().getTime() - System.currentTimeMillis() + HALF_OF_MINUTE;
            Ln.d("Exp. records update scheduled after %d ms", delay);
            scheduleDelayed(ACTION_UPDATE_EXP_RECORDS, delay);
        }

        for (ExpRecordInstance expRecordInstance : upExpRecords) {
            Ln.d("exp. record %s", expRecordInstance.getRecordTime().toString());
        }
    }

    /**
     * Returns the next occurrence of expRecord strictly after startTime, or null when there is
     * none or the recurrence cannot be parsed.
     */
    public ExpRecordInstance calculateNext(ExpectedRecord expRecord, Date startTime) {
        ExpRecordInstance instance = null;
        // A record whose own time is still in the future is used as it is, even if it also has a
        // recurrence.
        if (expRecord.getRecordTime().after(startTime)) {
            instance = new ExpRecordInstance(expRecord, expRecord.getRecordTime());
        } else {
            // Recurrence is used only once the series has begun and has not ended, with no end
            // time meaning open-ended.
            if (expRecord.getRecurrence() != null
                    && expRecord.getStartTime().before(startTime)
                    && (expRecord.getEndTime() == null || expRecord.getEndTime().after(startTime))) {
                try {
                    Recur recurrence = new Recur(expRecord.getRecurrence());
                    // ical4j computes the first date of the rule, seeded at the record's own time,
                    // that falls after startTime; null means the rule has no later date.
                    Date recordTime = recurrence
                            .getNextDate(new DateTime(expRecord.getRecordTime()), new DateTime(startTime));
                    if (recordTime != null) {
                        instance = new ExpRecordInstance(expRecord, recordTime);
                    }
                } catch (ParseException e) {
                    Ln.e(e, "Could not parse recurrence!");
                }
            }
        }
        return instance;
    }

    /**
     * Merges reminder instances for newly upcoming occurrences into upReminders, then drops any
     * whose notify time has passed and re-sorts the list.
     */
    private void updateUpcomingRemindersList() {
        Date now = new Date();

        // Groups the existing instances by occurrence, which relies on ExpRecordInstance's equals
        // and hashCode.
        Map<ExpRecordInstance, List<ReminderInstance>> remindersMap = new HashMap<ExpRecordInstance, List<ReminderInstance>>();
        for (ReminderInstance r : upReminders) {
            List<ReminderInstance> reminders = remindersMap.get(r.getExpRecordInstance());
            if (reminders == null) {
                reminders = new ArrayList<ReminderInstance>();
                remindersMap.put(r.getExpRecordInstance(), reminders);
            }
            reminders.add(r);
            remindersMap.put(r.getExpRecordInstance(), reminders);
        }

        List<ReminderInstance> newReminInsts = new ArrayList<ReminderInstance>();
        for (ExpRecordInstance expRecordInst : upExpRecords) {
            // Occurrences that still have any pending instance are skipped, so reminders already
            // fired and removed for that occurrence are not added again.
            if (!remindersMap.containsKey(expRecordInst)) {
                ExpectedRecord expRecord = expRecordInst.getExpectedRecord();
                if (expRecord.getReminders() != null) {
                    for (Reminder reminder : expRecord.getReminders()) {
                        newReminInsts.add(new ReminderInstance(reminder, expRecordInst));
                    }
                }
            }
        }

        upReminders.addAll(newReminInsts);

        // remove past reminders from list
        for (int i = 0; i < upReminders.size(); i++) {
            if (now.after(upReminders.get(i).calculateNotifyTime())) {
                upReminders.remove(i--);
            }
        }

        Ln.d("%d upcoming reminders in list", upReminders.size());

        // Sorting by notify time lets checkForReminders stop at the first entry that is not yet
        // due.
        Collections.sort(upReminders);

        // Only the instances added in this pass are logged.
        for (ReminderInstance r : newReminInsts) {
            Ln.d("reminder %s", r.calculateNotifyTime().toString());
        }
    }

    /**
     * Fires every reminder that is already due, prunes them, and schedules the next check for the
     * earliest remaining notify time.
     */
    private void checkForReminders() {
        if (!upReminders.isEmpty()) {
            Date now = new Date();
            for (ReminderInstance reminder : upReminders) {
                if (reminder.calculateNotifyTime().before(now)) {
                    Ln.d("Fireing reminder %s" + reminder.calculateNotifyTime().toString());
                    showNotification(reminder);
                } else {
                    // The list is sorted, so the first reminder that is not yet due means none
                    // after it are due either.
                    break;
                }
            }

            // Fired reminders now have past notify times, so this pass removes them and they are
            // not fired again on the next check.
            updateUpcomingRemindersList();

            if (!upReminders.isEmpty()) {
                ReminderInstance first = upReminders.get(0);

                // Measured from the now taken before firing; for example, a reminder at 12:05 with
                // now at 12:00 gives 300,000 ms, logged as 5 min.
                long delay = first.calculateNotifyTime().getTime() - now.getTime();
                Ln.d("Reminders check scheduled after %d min", delay / (60 * 1000));
                scheduleDelayed(ACTION_CHECK_REMINDERS, delay);
            } else {
                scheduleDelayed(ACTION_CHECK_REMINDERS, FIFTEEN_MINUTES);
            }
        } else {
            Ln.d("There are no upcoming reminders!");
            scheduleDelayed(ACTION_CHECK_REMINDERS, FIFTEEN_MINUTES);
        }
    }

    /**
     * Builds and posts a status-bar notification for the reminder's occurrence, applying the
     * user's vibration, LED and ringtone preferences.
     */
    private void showNotification(ReminderInstance reminder) {
        ExpRecordInstance expRecord = reminder.getExpRecordInstance();

        String title = res.getString(R.string.remind_notification_title);

        RecordType type = ExpRecordUtils.findType(termFactory, expRecord.getExpectedRecord());

        StringBuilder message = new StringBuilder();
        if (type != null) {
            message.append(ResourceUtils.getName(this, type));
        }
        // The message is the type name, if any, followed by the occurrence time and then its date
        // in the device's formats.
        message.append(" ").append(timeFormat.format(expRecord.getRecordTime())).append(" ")
                .append(dateFormat.format(expRecord.getRecordTime()));

        Notification notification = new Notification(android.R.drawable.stat_notify_error, title,
                System.currentTimeMillis());

        if (prefs.getBoolean("vibrate", true)) {
            // Android pattern: wait 0 ms, then three 250 ms buzzes separated by 500 ms pauses.
            notification.vibrate = new long[] { 0, 250, 500, 250, 500, 250 };
        }
        if (prefs.getBoolean("use_led", true)) {
            String remindColor = prefs.getString("remind_color", "5");
            try {
                int color = Integer.parseInt(remindColor);
                // A preference value that is not a number, or is not below the table length,
                // leaves ledARGB unset while the blink timing and lights flag are still applied.
                if (color < ledColors.length) {
                    notification.ledARGB = ledColors[color];
                }
            } catch (NumberFormatException e) {
                Ln.e(e);
            }

            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        String ringtoneUri = prefs.getString("ringtone", null);
        if (ringtoneUri != null) {
            notification.sound = Uri.parse(ringtoneUri);
        }

        // The id comes from the occurrence, so several reminders for the same occurrence replace
        // one notification instead of stacking.
        int notificationId = expRecord.hashCode();

        Intent intent = new Intent(this, AddRecordActivity.class);
        // Putting the id in the action makes each notification's PendingIntent distinct; with
        // request code 0 and no flags, matching intents would otherwise share one PendingIntent
        // and its first extras.
        intent.setAction("ee.seldedex.walter.android.NOTIFICATION_" + notificationId);
        RecordGroup group = ExpRecordUtils.findGroup(termFactory, expRecord.getExpectedRecord());
        if (type != null) {

            intent.putExtra(Extras.EXTRA_RECORD_TYPE_UUID, type.getUuid());
        }
        if (group != null) {
            intent.putExtra(Extras.EXTRA_RECORD_GROUP_UUID, group.getUuid());
        }
        // The activity receives the notification id alongside the type and group uuids.
        intent.putExtra(Extras.EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notification.setLatestEventInfo(getApplicationContext(), title, message, pendingIntent);
        notificationManager.notify(notificationId, notification);
    }
}
