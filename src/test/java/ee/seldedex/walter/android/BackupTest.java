/*
 * Checks that a registered user, a last name edited in the settings and a sync account survive a
 * backup and a restore into a fresh install. The edit goes through the settings screen so that the
 * backup manager is told the data changed. One agent then writes its entities into a Robolectric
 * output. The database, the cached helper and the prefs are wiped, and a new agent restores the
 * same entities. The prefs are copied back by hand, and the rows are read through a new helper
 * before the app is launched.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;
import android.preference.EditTextPreference;

import ee.seldedex.walter.android.backup.AppBackupAgent;
import ee.seldedex.walter.android.pref.UserInfoSettings;
import ee.seldedex.walter.domain.SyncAccount;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

public class BackupTest extends AppTestCase {

    @Test
    public void theUserRowsAndTheAccountComeBackIntoAFreshInstall() throws Exception {
        registerUser(true);
        SyncAccount account = new SyncAccount("mari", SyncAccount.AccountType.WALTER_LIVE);
        account.setPassword("encrypted");
        account.setLastSyncTime(new Date());
        db().getSyncAccountDao().create(account);

        UserInfoSettings info = start(UserInfoSettings.class);
        EditTextPreference lastName = (EditTextPreference) info.findPreference("last_name");
        // The change listener is called by hand, as the preference would call it before saving,
        // and setText then stores the text. The assertion after leaving the screen checks that
        // this edit marked the backup data as changed.
        lastName.getOnPreferenceChangeListener().onPreferenceChange(lastName, "Kask");
        lastName.setText("Kask");
        leave(info);
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        // Android's backup manager: the agent writes its data for the first time.
        AppBackupAgent agent = BackupAgentController.of(new AppBackupAgent()).create().get();
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        File state = new File(app.getFilesDir(), "backup-state");
        // A null old state is what the agent gets on a first backup. The state file is created so
        // that the agent has a descriptor for the state it writes.
        agent.onBackup(null, data, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        List<BackupDataEntity> entities = Shadow.<ShadowBackupDataOutput>extract(data).getEntities();
        StringBuilder keys = new StringBuilder();
        for (BackupDataEntity entity : entities) {
            keys.append(entity.key()).append(' ');
        }
        // The keys come in the order the agent wrote them: user rows, user preferences, then
        // accounts. The trailing space comes from the loop above.
        assertEquals("database:user_info database:user_prefs database:accounts ", keys.toString());

        // A fresh install. The prefs file comes back through SharedPreferencesBackupHelper, whose
        // file copy is native code that Robolectric leaves out, so it is copied here as it would.
        Map<String, ?> savedPrefs = prefs.getAll();
        // Closing and clearing HelperManager's cached helper makes the next db() open the database
        // file again, not the connection left over from before the delete.
        dropDatabaseHelper();
        app.deleteDatabase("database.db");
        // Clearing the prefs removes user_id and user_registered, as a fresh install would have
        // neither.
        prefs.edit().clear().commit();
        BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities) {
            restore.addEntity(entity);
        }
        agent = BackupAgentController.of(new AppBackupAgent()).create().get();
        // The restore reads back exactly the entities the backup wrote, and 1 is the app version
        // handed to onRestore.
        agent.onRestore(restore.build(), 1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        android.content.SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> pref : savedPrefs.entrySet()) {
            // Only Booleans keep their type. Every other value goes back as its string form, so a
            // number pref would return as text.
            if (pref.getValue() instanceof Boolean) {
                editor.putBoolean(pref.getKey(), (Boolean) pref.getValue());
            } else {
                editor.putString(pref.getKey(), String.valueOf(pref.getValue()));
            }
        }
        editor.commit();

        assertEquals("Kask", db().getUserDao().queryForId("mari_maasikas@android").getLastName());
        assertEquals("mari_maasikas@android", db().getUserPreferenceDao().queryForAll().get(0).getUser().getUuid());
        SyncAccount restored = db().getSyncAccountDao().queryForAll().get(0);
        assertEquals("mari", restored.getAccountName());
        // The account had a last sync time before the backup but comes back with none, so the
        // restore does not carry that field over.
        assertNull(restored.getLastSyncTime());
        // Launching the app lands on DashboardActivity, showing that the restored rows and the
        // copied prefs are enough for the user to count as registered.
        assertTrue(Start.launch() instanceof DashboardActivity);
    }
}
