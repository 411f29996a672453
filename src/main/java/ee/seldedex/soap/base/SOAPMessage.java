/*
 * Top-level message object that only carries a SOAP envelope, which stays null until set.
 */
package ee.seldedex.soap.base;

/**
 * Class wrapper for SOAP:Envelope element.
 */
public class SOAPMessage {
  private SOAPEnvelope soapEnvelope;
  
  public SOAPEnvelope getSoapEnvelope() {
    return soapEnvelope;
  }

  public void setSoapEnvelope(SOAPEnvelope soapEnvelope) {
    this.soapEnvelope = soapEnvelope;
  }
}
