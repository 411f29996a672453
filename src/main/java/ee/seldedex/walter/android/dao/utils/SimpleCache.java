/*
 * Maps ids to soft references inside a synchronized map, so the garbage collector can reclaim
 * cached objects under memory pressure.
 */
package ee.seldedex.walter.android.dao.utils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SimpleCache<T, ID> {
	
	private Map<ID, SoftReference<T>> cache;
	
	public SimpleCache() {
		super();
		this.cache = Collections.synchronizedMap(new HashMap<ID, SoftReference<T>>());
	}
	
	public void put(ID key, T object) {
		this.cache.put(key, new SoftReference<T>(object));
	}
	
	public T get(ID key) {
		T object = null;
		SoftReference<T> ref = this.cache.get(key);
		
		if (ref != null) {
			// A reference the collector has cleared, or one made for null, yields null, which
			// callers treat as a miss.
			object = ref.get();
		}
		
		return object;
	}
	
	public void remove(ID key) {
		this.cache.remove(key);
	}
	
}
