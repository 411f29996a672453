/*
 * Holds a single lazily built term factory for the app, created from three raw resources: types,
 * groups and units. setResources must be called before the first getTermFactory. The factory is
 * built once under a lock, with a double check on the volatile field, and release drops it so the
 * next call rebuilds it.
 */
package ee.seldedex.walter.android;

import android.content.res.Resources;

import ee.seldedex.walter.tags.SerializedTermFactory;
import ee.seldedex.walter.tags.TermFactory;

import java.io.InputStream;

import roboguice.util.Ln;

public class TermFactoryManager {
	private static volatile TermFactory factory;

	private static Object lock = new Object();

	private static Resources resources;

	private TermFactoryManager() {

	}

	public static TermFactory getTermFactory() {
		if (factory == null) {
			synchronized (lock) {
				if (factory == null) {
					if (resources == null) {
						throw new IllegalStateException("Resources is null!");
					}
					Ln.d("Createing term factory.");
					InputStream typesIn = resources.openRawResource(R.raw.types);
					InputStream groupsIn = resources.openRawResource(R.raw.groups);
					InputStream unitsIn = resources.openRawResource(R.raw.units);
					factory = new SerializedTermFactory(typesIn, groupsIn, unitsIn);
					// Resources are dropped once the factory is built, so after release another
					// getTermFactory throws unless setResources is called again.
					resources = null;
				}
			}
		}
		return factory;
	}

	public static void release() {
		synchronized (lock) {
			factory = null;
		}
	}

	public static void setResources(Resources resources) {
		TermFactoryManager.resources = resources;
	}

}
