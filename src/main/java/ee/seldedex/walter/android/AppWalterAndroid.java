/*
 * Sets up application-wide state. At creation it hands resources to TermFactoryManager, applies
 * the saved language, and starts the sync service and the reminders service with a reload-all
 * action. It also registers RoboGuiceModule for injection. On termination it releases the term
 * factory, closes the database helper and stops both services; on low memory it closes only the
 * helper.
 */
package ee.seldedex.walter.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.google.inject.Module;
import com.j256.ormlite.logger.Log;

import ee.seldedex.walter.android.database.HelperManager;
import ee.seldedex.walter.android.remind.RemindersService;
import ee.seldedex.walter.android.sync.AutoSyncService;

import java.util.List;
import java.util.Locale;

import roboguice.application.RoboApplication;
import roboguice.util.Ln;

/**
 * This class contains application state while application is running.
 * 
 */
public class AppWalterAndroid extends RoboApplication {

    /** {@inheritDoc} */
    @Override
    public void onCreate() {

        super.onCreate();

        // Set resources for term data management class.
        TermFactoryManager.setResources(this.getResources());

        // The language is applied before the services start.
        setLanguage();

        // Start sync service
        startService(new Intent(this, AutoSyncService.class));

        // Start reminders service
        Intent remindersService = new Intent(this, RemindersService.class);
        remindersService.setAction(RemindersService.ACTION_RELOAD_ALL);

        // Sets the ORMLite logger level to debug through a system property.
        System.setProperty("com.j256.ormlite.logger.level", Log.Level.DEBUG.name());

        startService(remindersService);

    }

    /** {@inheritDoc} */
    @Override
    protected void addApplicationModules(List<Module> modules) {
        modules.add(new RoboGuiceModule());
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // A configuration change can bring back the system locale, so the preferred language is
        // applied again.
        setLanguage();
    }

    /** {@inheritDoc} */
    @Override
    public void onTerminate() {
        super.onTerminate();
        TermFactoryManager.release();
        HelperManager.tryToCloseHelper();

        stopService(new Intent(this, AutoSyncService.class));
        stopService(new Intent(this, RemindersService.class));
    }

    /** {@inheritDoc} */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        HelperManager.tryToCloseHelper();
        Ln.d("On low memory. Closing database helper.");
    }

    private void setLanguage() {
        // Reads the language code from default shared preferences; when it is unset, "en" is used.
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "language", "en");

        Locale locale = new Locale(lang);
        // Both the JVM default locale and the resources configuration are switched. The new
        // Configuration sets only the locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

}
