package ee.seldedex.soap.transport;

import ee.seldedex.soap.base.SOAPMessage;

/**
 * Base class for different SOAP transports.
 * 
 */
public abstract class SOAPTransport {
  /**
   * Sends request to the address in to and returns the parsed reply.
   */
  public abstract SOAPMessage call(SOAPMessage request, String to)
      throws Exception;
}
