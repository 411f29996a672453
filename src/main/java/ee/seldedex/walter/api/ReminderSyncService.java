/*
 * Sync contract for Reminder entities, adding nothing beyond the generic fetch and add.
 */
package ee.seldedex.walter.api;

import ee.seldedex.walter.domain.Reminder;

public interface ReminderSyncService extends GenericSyncService<Reminder> {
	
}
