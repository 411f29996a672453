/*
 * Sync contract for ExpectedRecord entities, adding nothing beyond the generic fetch and add.
 */
package ee.seldedex.walter.api;

import ee.seldedex.walter.domain.ExpectedRecord;

public interface ExpRecordSyncService extends GenericSyncService<ExpectedRecord> {
	
}
