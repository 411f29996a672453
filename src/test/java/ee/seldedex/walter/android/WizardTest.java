/*
 * Drives the first-run wizard from the launcher with Robolectric and checks what it leaves in the
 * preferences and database. The helpers click the next button and read which page of the flipper
 * is shown. toTerms enters the names and returns whichever activity then shows the terms page. One
 * test goes from the names through terms, diagnosis, accounts and information pages to the
 * dashboard and checks the stored user and generated plan. The other declines the terms and checks
 * that nothing was registered.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ee.seldedex.walter.android.pref.AccountsSyncSettings;
import ee.seldedex.walter.domain.ExpectedRecord;
import ee.seldedex.walter.domain.TreatmentPlan;
import ee.seldedex.walter.domain.User;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WizardTest extends AppTestCase {

    /**
     * idle runs the queued work after the click, so the page has changed before the caller checks
     * it.
     */
    private void next(Activity wizard) {
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    private int page(Activity wizard) {
        // Gives the id of the flipper's current child, which the tests compare with page ids such
        // as R.id.terms.
        return ((ViewFlipper) wizard.findViewById(R.id.flipper)).getCurrentView().getId();
    }

    /** From the launcher to the terms page, with the user's names. */
    private Activity toTerms(String first, String last) throws Exception {
        Activity wizard = Start.launch();
        next(wizard);
        assertEquals(R.id.user_info, page(wizard));
        ((EditText) wizard.findViewById(R.id.first_name)).setText(first);
        ((EditText) wizard.findViewById(R.id.last_name)).setText(last);
        next(wizard);
        // If next did not finish the wizard, it stayed in place, for example on the names page
        // after a refused input, and that same activity is returned.
        if (!wizard.isFinishing()) {
            return wizard;
        }
        // Otherwise the wizard was finished and a new activity started. The test follows it and
        // waits until the terms text has been filled in.
        final Activity restarted = follow(wizard);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) restarted.findViewById(R.id.termsText)).getText().length() > 0;
            }
        });
        return restarted;
    }

    @Test
    public void aNewUserGoesThroughEveryPageToTheDashboardWithAGeneratedPlan() throws Exception {
        // An empty last name is refused with a toast, and toTerms then returns the wizard still on
        // the names page.
        Activity wizard = toTerms("Mari", "");
        assertEquals(R.id.user_info, page(wizard));
        assertEquals(app.getString(R.string.toast_last_name_empty), ShadowToast.getTextOfLatestToast());

        // The second call starts again from the launcher with both names filled in.
        wizard = toTerms("Mari", "Maasikas");
        assertEquals(R.id.terms, page(wizard));
        assertEquals("en", prefs.getString("language", null));
        shows(wizard.findViewById(R.id.terms), "Terms and conditions of use");

        wizard.findViewById(R.id.accept_button).performClick();
        // The registration flag is polled because it is set only some time after accept is
        // pressed.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return prefs.getBoolean("user_registered", false);
            }
        });
        assertEquals(R.id.diagnose, page(wizard));
        ((Spinner) wizard.findViewById(R.id.diagnose_spinner)).setSelection(0);
        next(wizard);
        // Going on from the diagnosis opens a dialog; its positive button is pressed, and the test
        // waits until 5 planned records exist.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db().getExpectedRecordDao().countOf() == 5;
            }
        });
        assertEquals(R.id.accounts_sync, page(wizard));

        next(wizard);
        // Next on the accounts page opens the AccountsSyncSettings screen. Its own next button
        // plus returnResult bring the wizard to the information page.
        Activity accounts = follow(wizard);
        assertTrue(accounts instanceof AccountsSyncSettings);
        accounts.findViewById(R.id.next_button).performClick();
        returnResult(wizard, accounts);
        assertEquals(R.id.information, page(wizard));
        wizard.findViewById(R.id.finish_button).performClick();
        assertTrue(follow(wizard) instanceof DashboardActivity);

        // The user is looked up under the id formed from Mari and Maasikas.
        User user = db().getUserDao().queryForId("mari_maasikas@android");
        assertEquals("Maasikas", user.getLastName());
        assertEquals(1, db().getUserPreferenceDao().queryForEq("user_id", user.getUuid()).size());
        List<TreatmentPlan> plans = db().getTreatmentPlanDao().queryForEq("user_id", user.getUuid());
        assertEquals(1, plans.size());
        List<ExpectedRecord> planned = db().getExpectedRecordDao().queryForEq("treatmentPlan_id", plans.get(0).getUuid());
        assertEquals(5, planned.size());
        assertEquals(3, planned.get(0).getConstraints().size());

        // Once registered, a new launch goes straight to the dashboard.
        assertTrue(Start.launch() instanceof DashboardActivity);
    }

    @Test
    public void decliningTheTermsEndsTheWizardWithoutAUser() throws Exception {
        Activity wizard = toTerms("Mari", "Maasikas");
        wizard.findViewById(R.id.decline_button).performClick();
        idle();
        assertTrue(wizard.isFinishing());
        assertEquals(0, db().getUserDao().countOf());
        assertFalse(prefs.getBoolean("user_registered", false));
        // Declining starts no other activity, so the wizard just closes.
        assertEquals(null, shadowOf(wizard).getNextStartedActivity());
    }
}
