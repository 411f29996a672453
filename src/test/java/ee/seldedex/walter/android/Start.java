/*
 * Boots the app under Robolectric the way a device launch would and reports the screen it lands
 * on. launch first runs the services the Application queued. It then resolves the launcher
 * activity from the manifest and keeps starting each activity's next started intent until none is
 * left. start builds an activity through setup() and drains the main looper. texts gathers the
 * texts of visible views, and writePng draws the window at a fixed 480x800 into a PNG. StartTest
 * reuses launch and writePng.
 */
package ee.seldedex.walter.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with Robolectric as the host: the Application from the manifest
 * (built by Robolectric), the services it starts, the launcher activity and the activity that it
 * starts in turn. Prints the texts of the screen reached and writes target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        writePng(screen, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Runs the started services, then the launcher activity and whatever it starts in turn. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Services run first, so work the Application started while being created is done before
        // the first screen.
        runStartedServices(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first match is taken. With no launcher activity in the manifest, get(0) throws
        // IndexOutOfBoundsException.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, launchers.get(0).activityInfo.name);
        Activity activity = start(main);
        // An activity that starts another on creation is followed. The loop ends on the first
        // activity that starts nothing, which is the screen a user would be left on.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            activity = start(next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    static void runStartedServices(Application app) throws Exception {
        Intent intent;
        // getNextStartedService takes intents off the queue, so a service that starts another
        // during its own startCommand is picked up by this loop too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent must name its component; an implicit service intent would make
            // getComponent() return null.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes no flags and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        // The intent must be explicit. Its class is loaded by name and cast without a check.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached to a window.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling the main looper runs work posted during setup before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the visible text views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) {
            return texts;
        }
        // Any TextView subclass counts, including buttons; empty texts are skipped. A view's own
        // text comes before those of its children, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    static Bitmap writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // An exact 480x800 measure and layout fixes the picture size whatever screen size is
        // emulated.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what lets this draw produce real pixels.
        decor.draw(new Canvas(bitmap));
        // mkdirs creates target/ when it is missing; its boolean result is ignored.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return bitmap;
    }
}
