/*
 * Static entry point that returns a SerializedTermFactory behind the TermFactory interface; the
 * private constructor keeps the class from being instantiated.
 */
package ee.seldedex.walter.tags;

import java.io.InputStream;

public final class TermFactoryBuilder {

	private TermFactoryBuilder() {

	}

	public static final TermFactory getSerializedTermFactory(InputStream types, InputStream groups, InputStream units) {
		return new SerializedTermFactory(types, groups, units);
	}
}
