/*
 * Binds the generic SOAP sync client to Reminder, so fetched elements are parsed as Reminder
 * objects.
 */
package ee.seldedex.walter.api.impl;

import ee.seldedex.soap.transport.SOAPTransport;
import ee.seldedex.walter.api.ReminderSyncService;
import ee.seldedex.walter.domain.Reminder;

public class ReminderServiceSOAPImpl extends SyncServiceSOAPImpl<Reminder> implements ReminderSyncService {
	
	/**
	 * The type argument above is what the base constructor reads.
	 */
	public ReminderServiceSOAPImpl(final String url, final SOAPTransport connection) throws Exception {
		super(url, connection);
	}
}
