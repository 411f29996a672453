package ee.seldedex.walter.android.database;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reference-counted process-wide holder for one DatabaseHelper.
 */
public class HelperManager {
	
	private static DatabaseHelper helper = null;
    private static AtomicInteger instanceCount = new AtomicInteger();
    private static Object helperLock = new Object();

    private static final String TAG = "HelperManager";

    public static synchronized DatabaseHelper getHelper(Context context) {
    	
		// Creation and counting hold the class lock, which tryToCloseHelper takes too, so no
		// caller receives a helper that is half built or about to close.
		if (helper == null) {
			synchronized (helperLock) {
		    	if (helper == null) {
		    		Log.d(TAG, "Zero instances. Creating helper.");
		        	helper = new DatabaseHelper(context);
		        	// The count is reset whenever a new helper is built; the increment below then
		        	// counts this caller.
		        	instanceCount.set(0);
		    	}
			}
		}
		instanceCount.incrementAndGet();
		return helper;
    }

    // to call when done with helper
    public static void release() {
		// Every getHelper must be paired with one release; going below zero throws, though the
		// count stays negative.
		int instC = instanceCount.decrementAndGet();
		if (instC > 0) {
			Log.w(TAG, "Helper instance count: " + instC);
		}
		if (instC < 0) {
			throw new IllegalStateException("Too many calls to release helper.  Instance count = " + instC);
		}
    }

    public static synchronized boolean tryToCloseHelper() {
		// The count is read under the class lock, so no getHelper can arrive in between.
		if (instanceCount.get() == 0) {
			synchronized (helperLock) {
		    	if (helper != null) {
		    		Log.d(TAG, "Zero instances. Closing helper.");
	                helper.close();
	                helper = null;
		    	}
	            return true;
			}
		} else {
            Log.w(TAG, "Helper cannot be closed! Usage count " + instanceCount.get());
            return false;
		}
    }
	    
}
