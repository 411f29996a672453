/*
 * Registers two backup helpers on creation, one for a shared preferences file and one for database
 * records, each under its own key.
 */
package ee.seldedex.walter.android.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class AppBackupAgent extends BackupAgentHelper {

	private static final String PREFS_BACKUP_KEY = "shared_prefs";
	private static final String DATABASE_BACKUP_KEY = "database";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The file name follows Android's package-name-plus-"_preferences" pattern for default
		// shared preferences.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "ee.seldedex.walter.android_preferences");
		addHelper(PREFS_BACKUP_KEY, helper);
		addHelper(DATABASE_BACKUP_KEY, new DatabaseBackupHelper(this));
	}

}
