/*
 * Checks reminders through the alarm they schedule, the reminder widget's paging, and the
 * notification posted when a reminder is due. It also checks a quick entry widget's configuration,
 * its click and its removal. Each plan is stored as an ExpectedRecord with a daily recurrence,
 * plus a Reminder set a given time before it, both tied to a TreatmentPlan of the registered user.
 * RemindersService is driven directly with action intents. send runs the work on the service's own
 * handler and then on the main looper, so each command is finished before the assertions.
 * WidgetHost makes a provider-wide update reach the widgets the tests read.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import ee.seldedex.walter.android.remind.ReminderWidget;
import ee.seldedex.walter.android.remind.RemindersService;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.ExpectedResult;
import ee.seldedex.walter.domain.Reminder;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Registering WidgetHost applies its shadow to every test in this class.
 */
@Config(shadows = RemindersTest.WidgetHost.class)
public class RemindersTest extends AppTestCase {

    /**
     * The home screen's part that Robolectric leaves out: an update for a whole provider reaches
     * each of its widgets.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The provider's widget ids are passed to the per-id update, so each widget created
            // through the shadow gets the new views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static Term term(String uuid) {
        return TermFactoryManager.getTermFactory().getTerm(uuid);
    }

    /** A planned check of type in group, daily from time on, with a reminder before it. */
    private void plan(TreatmentPlan plan, String type, String group, Calendar time, long before) throws Exception {
        // The ids are built from the type, as in weight-check and weight-reminder, so each type
        // may be planned only once per test.
        ExpectedRecord record = new ExpectedRecord(type + "-check");
        record.setTreatmentPlan(plan);
        record.setConstraints(new ArrayList<ExpectedResult>());
        // The constraints hold one ExpectedResult for the type and one for the group, each
        // carrying only its term.
        for (String tag : new String[] { type, group }) {
            ExpectedResult result = new ExpectedResult();
            result.setClassificator(term(tag));
            record.getConstraints().add(result);
        }
        record.setRecordTime(time.getTime());
        // The series starts two days before the record time. For yesterday at 8:00 it starts three
        // days ago at 8:00.
        record.setRecurrence("FREQ=DAILY;INTERVAL=1");
        record.setStartTime(new Date(time.getTimeInMillis() - 2 * AlarmManager.INTERVAL_DAY));
        db().getExpectedRecordDao().create(record);
        Reminder reminder = new Reminder();
        reminder.setUuid(type + "-reminder");
        reminder.setTreatmentPlan(plan);
        // notify holds the negated offset, so 15 minutes before is stored as -900000 ms.
        reminder.setNotify(-before);
        List<Term> tags = new ArrayList<Term>();
        tags.add(term(type));
        tags.add(term(group));
        reminder.setTags(tags);
        db().getReminderDao().create(reminder);
    }

    /** When the reminders check is set to run. */
    private long checkAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The first scheduled alarm whose PendingIntent wraps ACTION_CHECK_REMINDERS is taken,
            // and its trigger time is when the next check runs.
            if (RemindersService.ACTION_CHECK_REMINDERS.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime;
            }
        }
        throw new AssertionError("no reminders check is set");
    }

    private static void send(ServiceController<RemindersService> service, String action) throws Exception {
        // After the command is delivered, the private tasksHandler is read by reflection. Its
        // looper is idled to run the work queued there, then the main looper for whatever that
        // work posts back.
        service.withIntent(new Intent(action)).startCommand(0, 1);
        java.lang.reflect.Field tasks = RemindersService.class.getDeclaredField("tasksHandler");
        tasks.setAccessible(true);
        shadowOf(((android.os.Handler) tasks.get(service.get())).getLooper()).idle();
        idle();
    }

    @Test
    public void aDueReminderPostsANotificationAndTheWidgetShowsTheNextCheck() throws Exception {
        User user = registerUser(true);
        TreatmentPlan plan = new TreatmentPlan("plan");
        plan.setUser(user);
        db().getTreatmentPlanDao().create(plan);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowWidgets = shadowOf(widgets);
        // Creating the widget triggers an update that starts RemindersService with
        // ACTION_UPDATE_WIDGET.
        int widget = shadowWidgets.createWidget(ReminderWidget.class, R.layout.reminder_widget);
        assertEquals(RemindersService.ACTION_UPDATE_WIDGET, lastStartedService().getAction());

        Calendar eight = new GregorianCalendar();
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        eight.set(Calendar.SECOND, 0);
        eight.set(Calendar.MILLISECOND, 0);
        eight.add(Calendar.DATE, -1);
        // The weight check is set for yesterday at 8:00, with its reminder 15 minutes before, at
        // 7:45.
        plan(plan, "weight", "morning", eight, 15 * 60000L);
        ServiceController<RemindersService> service = Robolectric.buildService(RemindersService.class).create();
        send(service, RemindersService.ACTION_RELOAD_ALL);
        // This gives the distance from yesterday's 7:45 to the alarm. An alarm at 7:45 today gives
        // one day and at 7:45 tomorrow gives two, each checked to within a second.
        long quarterToEight = checkAlarm() - eight.getTimeInMillis() + 15 * 60000L;
        long days = Math.round((double) quarterToEight / AlarmManager.INTERVAL_DAY);
        assertEquals(days * AlarmManager.INTERVAL_DAY, quarterToEight, 1000);
        assertTrue(days == 1 || days == 2);

        Calendar soon = new GregorianCalendar();
        soon.add(Calendar.MINUTE, 15);
        soon.add(Calendar.SECOND, 8);
        soon.set(Calendar.MILLISECOND, 0);
        soon.add(Calendar.DATE, -1);
        // The blood sugar check is set for yesterday at 15 minutes 8 seconds from now, with a
        // reminder 15 minutes before. Today's reminder therefore falls about 8 seconds from now,
        // earlier than the weight's.
        plan(plan, "bloodSugar", "breakfast.before", soon, 15 * 60000L);
        send(service, RemindersService.ACTION_RELOAD_ALL);
        long due = checkAlarm();
        // The alarm moves to the blood sugar reminder: soon plus one day minus 15 minutes, to
        // within a second.
        assertEquals(soon.getTimeInMillis() + AlarmManager.INTERVAL_DAY - 15 * 60000L, due, 1000);

        // The widget first shows the earliest upcoming check. SHOW_NEXT moves it to the weight at
        // 8:00, and SHOW_PREVIOUS moves it back.
        View view = shadowWidgets.getViewFor(widget);
        assertEquals("Blood sugar", ((TextView) view.findViewById(R.id.description)).getText().toString());
        // The widget view is fetched again after each command because the update replaces the
        // views.
        send(service, RemindersService.ACTION_SHOW_NEXT);
        view = shadowWidgets.getViewFor(widget);
        assertEquals("Weight", ((TextView) view.findViewById(R.id.description)).getText().toString());
        assertEquals("Morning", ((TextView) view.findViewById(R.id.group)).getText().toString());
        assertEquals("8:00 AM", ((TextView) view.findViewById(R.id.time)).getText().toString());
        send(service, RemindersService.ACTION_SHOW_PREVIOUS);
        assertEquals("Blood sugar", ((TextView) shadowWidgets.getViewFor(widget).findViewById(R.id.description)).getText().toString());

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sleeping until the alarm time plus 100 ms lets the check find the blood sugar reminder
        // already due.
        Thread.sleep(Math.max(0, due - System.currentTimeMillis()) + 100);
        send(service, RemindersService.ACTION_CHECK_REMINDERS);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("bloodSugar", open.getStringExtra("ee.seldedex.walter.android.EVENT_TYPE_UUID"));
        // The notification's intent carries the type uuid, and opening the form with it shows that
        // type.
        AddRecordActivity form = start(AddRecordActivity.class, open);
        assertEquals("Blood sugar", ((TextView) form.findViewById(R.id.record_type_text)).getText().toString());
        // Once the form opens, the posted notification is gone.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aConfiguredQuickEntryWidgetOpensTheFormForItsTypeAndDeletingItClearsItsPrefs() throws Exception {
        registerUser(true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int widget = widgets.createWidget(QuickEntryWidget.class, R.layout.quick_entry_widget);
        Intent configure = new Intent(app, QuickEntryConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        Activity configuration = start(QuickEntryConfigure.class, configure);
        ListActivity types = follow(configuration);
        clickRow(types.getListView(), "Weight");
        returnResult(configuration, types);
        // The configured type is stored under record_type_of_ followed by the widget id, as the
        // type uuid weight.
        assertEquals("weight", prefs.getString("record_type_of_" + widget, null));

        // Starting the updater once applies the saved type to the widget's views.
        Robolectric.buildService(QuickEntryUpdater.class).create().startCommand(0, 1);
        final ShadowAppWidgetManager shown = widgets;
        // The update is applied on the updater's thread, one view after another; the click
        // target comes last, so the wait holds until it is there too.
        await(new Callable<Boolean>() {
            public Boolean call() {
                View view = shown.getViewFor(widget);
                return "Weight".equals(((TextView) view.findViewById(R.id.label)).getText().toString())
                        && view.findViewById(R.id.add).hasOnClickListeners();
            }
        });
        // Clicking the add button starts AddRecordActivity with the widget's type as its event
        // type extra.
        widgets.getViewFor(widget).findViewById(R.id.add).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("weight", open.getStringExtra("ee.seldedex.walter.android.EVENT_TYPE_UUID"));
        assertEquals(AddRecordActivity.class.getName(), open.getComponent().getClassName());

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The deleted broadcast is passed straight to the provider's onReceive, as the system
        // would deliver it.
        new QuickEntryWidget().onReceive(app, deleted);
        assertFalse(prefs.contains("record_type_of_" + widget));
        // After the removal, neither key for this widget id remains in the prefs.
        assertFalse(prefs.contains("widget_text_of_" + widget));
    }
}
