package ee.seldedex.walter.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ee.seldedex.walter.android.database.DatabaseHelper;
import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.domain.User;
import ee.seldedex.walter.domain.UserPreference;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the app's tests: the application Robolectric built from the manifest, its
 * preferences, a registered user, and steps a person takes through the screens. The database
 * helper that HelperManager keeps across tests is dropped after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void dropDatabaseHelper() throws Exception {
        CONTROLLERS.clear();
        Field helper = HelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        Field count = HelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(0);
    }

    protected DatabaseHelper db() {
        DatabaseHelper helper = HelperManager.getHelper(app);
        HelperManager.release();
        return helper;
    }

    /** A user as the wizard leaves one: the User and UserPreference rows and the prefs. */
    protected User registerUser(boolean metric) throws Exception {
        User user = new User("mari_maasikas@android");
        user.setFirstName("Mari");
        user.setLastName("Maasikas");
        user.setCreated(new Date());
        db().getUserDao().create(user);
        UserPreference userPrefs = new UserPreference();
        userPrefs.setUuid("prefs-of-mari");
        userPrefs.setUser(user);
        userPrefs.setMetricSystem(metric);
        db().getUserPreferenceDao().create(userPrefs);
        prefs.edit().putString("user_id", user.getUuid()).putBoolean("user_registered", true).commit();
        return user;
    }

    /** The service started last, of those started since the last call. */
    protected Intent lastStartedService() {
        Intent service, last = null;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            last = service;
        }
        return last;
    }

    /** Waits, up to ten seconds, for work on other threads to reach done. */
    protected static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.call());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<Activity, ActivityController<?>>();

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    /** Starts the activity that from started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Hands the result that callee finished with back to caller, which comes to the front again. */
    protected static void returnResult(Activity caller, Activity callee) {
        ActivityController<?> controller = CONTROLLERS.get(caller);
        controller.pause().stop();
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        controller.restart().resume();
        idle();
    }

    /** The person leaves the screen for another one. */
    protected static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
        idle();
    }

    /** The person comes back to the screen. */
    protected static void comeBack(Activity activity) {
        CONTROLLERS.get(activity).restart().resume();
        idle();
    }

    /** Lays the list out tall enough for every row to have its view. */
    protected static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** Clicks the row of a list whose tag's text (as the adapter shows it) is label. */
    protected static void clickRow(ListView list, String label) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Start.texts(row).contains(label) || Start.texts(row).contains(label + " ")) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No row " + label + " in " + Start.texts(list));
    }

    /** Fails unless a visible text of view holds text. */
    protected static void shows(View view, String text) {
        if (!Start.texts(view).toString().contains(text)) {
            throw new AssertionError("'" + text + "' not shown in " + Start.texts(view));
        }
    }

    protected static ViewGroup content(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }
}
