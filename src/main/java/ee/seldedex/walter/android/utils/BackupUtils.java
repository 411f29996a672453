/*
 * Tells the platform backup service that app data changed, using a cached check of whether
 * WrapBackupManager can be used.
 */
package ee.seldedex.walter.android.utils;

import android.content.Context;

import ee.seldedex.walter.android.backup.WrapBackupManager;

public class BackupUtils {

	private BackupUtils(){}
	
	/**
	 * Null until the first call, then fixed at true or false. Any Throwable from checkAvailable
	 * marks the service as unavailable.
	 */
	private static Boolean backupManagerAvailable = null;
	
	public static void notifyDataChanged(Context context){
		if (backupManagerAvailable == null) {
			try {
				WrapBackupManager.checkAvailable();
				backupManagerAvailable = true;
			} catch (Throwable e) {
				backupManagerAvailable = false;
			}
		} 
		
		if (backupManagerAvailable) {
			WrapBackupManager wrappedBackupManager = new WrapBackupManager(context);
			wrappedBackupManager.dataChanged();
		}
	}
}
