/*
 * Drives the settings screens under Robolectric and checks that each change reaches the database,
 * the shared preferences or a later screen. The private helpers build on AppTestCase. open goes
 * from the dashboard's preferences tile to a named row of the settings list. click finds a row of
 * a PreferenceActivity by its title. change passes a value through a preference's change listener,
 * as an accepted dialog would. enterPin answers the newest AlertDialog. Most tests register a user
 * first; the units test also opens one screen before any user exists.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ee.seldedex.walter.android.pref.EditPinPreference;
import ee.seldedex.walter.android.pref.LanguageSettings;
import ee.seldedex.walter.android.pref.PreferredUnitsSettings;
import ee.seldedex.walter.android.pref.SecuritySettings;
import ee.seldedex.walter.android.pref.UserInfoSettings;
import ee.seldedex.walter.domain.User;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

    /** Clicks the row of a settings screen whose title is title. */
    private static void click(PreferenceActivity screen, String title) {
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched on their title text alone, so the first row with that title wins.
            // Every adapter item is cast to Preference, so an item of another type throws
            // ClassCastException.
            if (title.equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
                // A null view is passed; the position and id are enough for the list's item click
                // handling. idle() follows before returning, so the caller sees the state after
                // the click.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A renamed or missing title fails here with its name, not later as a null.
        throw new AssertionError("no setting " + title);
    }

    /** Opens a settings screen from the dashboard's tile and the settings list. */
    @SuppressWarnings("unchecked")
    private <T extends PreferenceActivity> T open(String title) throws Exception {
        // The settings list is reached the way a user reaches it: through the dashboard tile, then
        // the named row. follow is given the activity that made each start.
        Activity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(R.id.preferences).performClick();
        PreferenceActivity settings = follow(dashboard);
        click(settings, title);
        // The cast is unchecked, so T comes from the caller's declared type. A mismatch fails with
        // ClassCastException at the caller's assignment.
        return (T) follow(settings);
    }

    /** A value typed into a preference's dialog and accepted, as EditTextPreference does it. */
    private static void change(Preference preference, String value) {
        // The value is stored only when the listener returns true, so a refused value leaves the
        // preference as it was. The listener must be set, or this throws NullPointerException. Any
        // preference that is not a ListPreference is cast to EditTextPreference.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(value);
            } else {
                ((EditTextPreference) preference).setText(value);
            }
        }
    }

    private static void enterPin(String pin) {
        // The field here has the platform id android.R.id.edit, unlike the PIN dialog in
        // TreatmentPlanTest, which uses R.id.text.
        AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.<android.widget.EditText>findViewById(android.R.id.edit).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theNameAndTheUnitSystemChangeTheUserRows() throws Exception {
        registerUser(true);
        UserInfoSettings info = open("User info");
        // An empty last name is refused with a toast, so only the second value is stored.
        change(info.findPreference("last_name"), "");
        assertEquals(app.getString(R.string.toast_last_name_empty), ShadowToast.getTextOfLatestToast());
        change(info.findPreference("last_name"), "Kask");
        leave(info);
        // The user row is read only after the screen has been left.
        assertEquals("Kask", db().getUserDao().queryForId("mari_maasikas@android").getLastName());

        LanguageSettings language = open("Language and units");
        change(language.findPreference("unit_system"), "Imperial");
        leave(language);
        Intent weight = new Intent(app, AddRecordActivity.class)
                .putExtra("ee.seldedex.walter.android.EVENT_TYPE_UUID", "weight")
                .putExtra("ee.seldedex.walter.android.EVENT_GROUP_UUID", "snack1");
        AddRecordActivity form = start(AddRecordActivity.class, weight);
        Spinner unit = (Spinner) form.findViewById(R.id.unit_spinner);
        // With Imperial chosen, a new weight form's unit spinner starts on lb.
        assertEquals("lb", ((TextView) unit.getSelectedView()).getText().toString());
    }

    @Test
    public void aPreferredBloodSugarUnitIsStoredAndUsedByTheHistory() throws Exception {
        // Started while no user is registered; the screen is expected to be finishing once it has
        // been left.
        PreferredUnitsSettings beforeTheWizard = start(PreferredUnitsSettings.class);
        leave(beforeTheWizard);
        assertTrue(beforeTheWizard.isFinishing());

        User user = registerUser(true);
        // The value is then set on concentrationGroup directly, which skips any change listener,
        // unlike change().
        PreferredUnitsSettings units = open("Preferred units");
        ((ListPreference) units.findPreference("concentrationGroup")).setValue("mg_dL");
        leave(units);
        // The saved row maps a unit group uuid to a unit uuid. Only the first row is read, since
        // one user exists.
        assertEquals("mg_dL", db().getUserPreferenceDao().queryForAll().get(0).getUnits().get("concentrationGroup"));
        comeBack(units);
        // After coming back, the screen holds one preference for each unit group the term factory
        // knows.
        assertEquals(TermFactoryManager.getTermFactory().getUnitGroups().size(),
                ((android.preference.PreferenceScreen) units.findPreference("preferred_units")).getPreferenceCount());
        leave(units);

        Calendar now = new GregorianCalendar();
        // The record is stored as 5.5 mmol/L. The history must show it in mg/dL: 5.5 × about 18.02
        // = 99.1, at one decimal.
        db().getRecordDao().create(HistoryTest.record(user, "sugar", now, "bloodSugar", "breakfast.before",
                "bloodSugar.level", "5.5", "mmol_L"));
        final RecordsHistoryActivity history = start(RecordsHistoryActivity.class);
        // The list is polled until it holds the one record, and only then laid out and read.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return history.getListView().getAdapter().getCount() == 1;
            }
        });
        layout(history.getListView());
        shows(history.getListView(), "99.1");
        shows(history.getListView(), "mg/dL");
    }

    @Test
    public void theLockIsTurnedOnWithAPinRefusesAWrongOldPinAndTurnsOffWithTheRightOne() throws Exception {
        registerUser(true);
        SecuritySettings security = open("Security");
        // While the lock is off, tapping Lock asks for a new PIN. Entering one turns the lock on
        // and stores the PIN as typed.
        click(security, "Lock");
        enterPin("1234");
        assertTrue(prefs.getBoolean("lock_toggle", false));
        assertEquals("1234", prefs.getString("lock_pin", null));

        // Change PIN asks for the current PIN first. A wrong one only shows the toast, and the
        // test then dismisses that dialog itself.
        click(security, "Change PIN");
        enterPin("9999");
        assertEquals(app.getString(R.string.wrong_lock_pin), ShadowToast.getTextOfLatestToast());
        ((EditPinPreference) security.findPreference("pin_change")).getDialog().dismiss();
        idle();

        // Turning the lock off needs the stored PIN. A wrong one keeps the lock on, and a second
        // try with the right one turns it off.
        click(security, "Lock");
        enterPin("4321");
        assertEquals(app.getString(R.string.wrong_lock_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("lock_toggle", false));
        enterPin("1234");
        assertFalse(prefs.getBoolean("lock_toggle", true));
    }
}
