/*
 * Holds the application's XML namespace URI as a shared constant.
 */
package ee.seldedex.walter.android.utils;

/**
 * XML/HTML namespaces used in the application.
 */
public class Namespaces {
	
	public static final String WALTER = "http://impl.api.walter.seldedex.ee/";
	
}
