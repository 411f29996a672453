/*
 * Shows the top-level settings screen and reloads itself when the resources' locale differs on
 * resume from the one recorded in onCreate and each onPause.
 */
package ee.seldedex.walter.android.pref;

import android.os.Bundle;

import ee.seldedex.walter.android.R;

import java.util.Locale;

import roboguice.activity.RoboPreferenceActivity;
import roboguice.util.Ln;

public class PreferencesActivity extends RoboPreferenceActivity {
    public static final String DEFAULT_PREFS = "ee.seldedex.walter.android_preferences";

    /**
     * Static, so all instances share it; the reloaded instance records the current locale again in
     * onCreate, so its onResume finds no difference and does not reload in a loop.
     */
    private static Locale locale;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_activity);

        locale = getResources().getConfiguration().locale;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setTitle(R.string.title_preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!getResources().getConfiguration().locale.equals(locale)) {
            Ln.d("Locale has changed. Reloading activity!");
            //Locale has changed, must reload activity
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        locale = getResources().getConfiguration().locale;
    }
}
