/*
 * Sync contract for Record entities, adding nothing beyond the generic fetch and add.
 */
package ee.seldedex.walter.api;

import ee.seldedex.walter.domain.Record;

public interface RecordSyncService extends GenericSyncService<Record> {
	
}
