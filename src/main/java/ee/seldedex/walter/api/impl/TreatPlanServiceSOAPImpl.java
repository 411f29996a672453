/*
 * Binds the generic SOAP sync client to TreatmentPlan, so fetched elements are parsed as
 * TreatmentPlan objects.
 */
package ee.seldedex.walter.api.impl;

import ee.seldedex.soap.transport.SOAPTransport;
import ee.seldedex.walter.api.TreatPlanSyncService;
import ee.seldedex.walter.domain.TreatmentPlan;

public class TreatPlanServiceSOAPImpl extends SyncServiceSOAPImpl<TreatmentPlan> implements TreatPlanSyncService {

	/**
	 * The type argument above is what the base constructor reads.
	 */
	public TreatPlanServiceSOAPImpl(final String url, final SOAPTransport connection) throws Exception {
		super(url, connection);
	}
}
