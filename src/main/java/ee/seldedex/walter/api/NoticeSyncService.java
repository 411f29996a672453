/*
 * Sync contract for Notice entities, adding nothing beyond the generic fetch and add.
 */
package ee.seldedex.walter.api;

import ee.seldedex.walter.domain.Notice;

public interface NoticeSyncService extends GenericSyncService<Notice> {
	
}
