/*
 * Binds the generic SOAP sync client to Record, so fetched elements are parsed as Record objects.
 */
package ee.seldedex.walter.api.impl;

import ee.seldedex.soap.transport.SOAPTransport;
import ee.seldedex.walter.api.RecordSyncService;
import ee.seldedex.walter.domain.Record;

public class RecordServiceSOAPImpl extends SyncServiceSOAPImpl<Record> implements RecordSyncService {
	
	/**
	 * The type argument above is what the base constructor reads.
	 */
	public RecordServiceSOAPImpl(final String url, final SOAPTransport connection) throws Exception {
		super(url, connection);
	}
}
