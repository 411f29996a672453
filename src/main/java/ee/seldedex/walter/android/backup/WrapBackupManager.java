package ee.seldedex.walter.android.backup;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Keeps BackupManager behind a class of its own, so platforms without it fail only in
 * checkAvailable.
 */
public class WrapBackupManager {

	private BackupManager backupManager;

	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.app.backup.BackupManager");
	}

	public WrapBackupManager(Context context) {
		backupManager = new BackupManager(context);
	}

	public void dataChanged() {
		backupManager.dataChanged();
	}
}
