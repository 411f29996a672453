/*
 * Checks where a launch lands before and after registration. With no user, it reaches the welcome
 * screen and its welcome text. Once a user is registered, the same launch ends on the dashboard,
 * which is saved as target/dashboard.png, with every listed tile shown.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void freshInstallOpensTheWizardAndARegisteredUserTheDashboard() throws Exception {
        Activity first = Start.launch();
        assertTrue(first instanceof WelcomeActivity);
        shows(content(first), app.getString(R.string.text_welcome));

        registerUser(true);
        Activity again = Start.launch();
        assertTrue(again instanceof DashboardActivity);
        int[] tiles = { R.id.add_extra_record, R.id.add_treatment_plan_record, R.id.records_history,
                R.id.treatment_plan, R.id.charts, R.id.preferences };
        Start.writePng(again, new java.io.File("target/dashboard.png"));
        for (int tile : tiles) {
            // The height check needs a layout pass. isShown alone would accept a tile drawn at
            // zero size.
            assertTrue(again.findViewById(tile).isShown() && again.findViewById(tile).getHeight() > 0);
        }
    }
}
