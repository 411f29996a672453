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

    public static DatabaseHelper getHelper(Context context) {
    	
		// Double-checked creation; the field is not volatile, so a thread outside the lock may not
		// see a fully built helper.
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

    public static boolean tryToCloseHelper() {
		// The count is read before the lock is taken, so a getHelper arriving in between can
		// receive a helper that is about to close.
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
