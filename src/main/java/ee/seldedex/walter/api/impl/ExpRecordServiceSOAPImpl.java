/*
 * Binds the generic SOAP sync client to ExpectedRecord, so fetched elements are parsed as
 * ExpectedRecord objects.
 */
package ee.seldedex.walter.api.impl;

import ee.seldedex.soap.transport.SOAPTransport;
import ee.seldedex.walter.api.ExpRecordSyncService;
import ee.seldedex.walter.domain.ExpectedRecord;

public class ExpRecordServiceSOAPImpl extends SyncServiceSOAPImpl<ExpectedRecord> implements ExpRecordSyncService {
	
	/**
	 * The type argument above is what the base constructor reads.
	 */
	public ExpRecordServiceSOAPImpl(final String url, final SOAPTransport connection) throws Exception {
		super(url, connection);
	}
}
