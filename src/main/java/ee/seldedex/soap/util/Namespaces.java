/*
 * Holds the SOAP 1.1 envelope namespace URI as a shared constant.
 */
package ee.seldedex.soap.util;

public class Namespaces {
  public static final String SOAP_ENVELOPE =
      "http://schemas.xmlsoap.org/soap/envelope/";

}
