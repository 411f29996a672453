package ee.seldedex.walter.android.sync.walter;

import android.content.Context;

import ee.seldedex.walter.api.GenericSyncService;
import ee.seldedex.walter.domain.BaseEntity;
import ee.seldedex.walter.domain.SyncAccount;

/**
 * Generic synchronization task.
 * 
 * @param <T> the synchronized entity type
 */
public abstract class GenericSyncTask<T extends BaseEntity> {

	protected Context context;
	
	protected GenericSyncService<T> syncService;
	
	protected SyncAccount account;
	
	protected static final int MAX_PACKET_SIZE = 10;
	
	public GenericSyncTask(Context context, GenericSyncService<T> syncService, SyncAccount account) {
		this.context = context;
		this.syncService = syncService;
		this.account = account;
	}
	
	/**
	 * Perform data synchronization between server and local database.
	 * @return true if successfull, false otherwise.
	 */
	public abstract boolean performSync();
}
