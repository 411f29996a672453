/*
 * Binds the generic SOAP sync client to Notice, so fetched elements are parsed as Notice objects.
 */
package ee.seldedex.walter.api.impl;

import ee.seldedex.soap.transport.SOAPTransport;
import ee.seldedex.walter.api.NoticeSyncService;
import ee.seldedex.walter.domain.Notice;

public class NoticeServiceSOAPImpl extends SyncServiceSOAPImpl<Notice> implements NoticeSyncService {
	
	/**
	 * The type argument above is what the base constructor reads.
	 */
	public NoticeServiceSOAPImpl(final String url, final SOAPTransport connection) throws Exception {
		super(url, connection);
	}
}
