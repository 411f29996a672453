/*
 * Contract for exchanging entity lists with a remote service: fetch by user and last sync date,
 * add returning an int.
 */
package ee.seldedex.walter.api;

import java.util.Date;
import java.util.List;

public interface GenericSyncService<T> {
	
	public List<T> fetchList(String who, String whose, String userUuid, Date lastSyncDate) throws Exception;
	
	public int addList(String who, String whose, List<T> entities) throws Exception;
}
