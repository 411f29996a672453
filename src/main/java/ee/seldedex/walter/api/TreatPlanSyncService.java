/*
 * Sync contract for TreatmentPlan entities, adding nothing beyond the generic fetch and add.
 */
package ee.seldedex.walter.api;

import ee.seldedex.walter.domain.TreatmentPlan;

public interface TreatPlanSyncService extends GenericSyncService<TreatmentPlan> {
	
}
