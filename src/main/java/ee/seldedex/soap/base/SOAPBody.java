/*
 * Holds a SOAP Body's content, a body element and optionally a fault, and renders it as a
 * soap:Body string through toString. The String constructor wraps raw content in a body element.
 */
package ee.seldedex.soap.base;

/**
 * Class wrapper for SOAP:Body element.
 */
public class SOAPBody {

  private SOAPFault soapFault;

  private SOAPBodyElement bodyElement;

  public SOAPBody() {}

  public SOAPBody(SOAPBodyElement bodyElement) {
    this.bodyElement = bodyElement;
  }

  public SOAPBody(String bodyContent) {
    bodyElement = new SOAPBodyElement(bodyContent);
  }

  public SOAPBodyElement getBodyElement() {
    return bodyElement;
  }

  public void setBodyElement(SOAPBodyElement bodyElement) {
    this.bodyElement = bodyElement;
  }

  public void setFault(SOAPFault fault) {
    this.soapFault = fault;
  }

  public SOAPFault getFault() {
    return soapFault;
  }

  public boolean hasFault() {
    return soapFault != null;
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("<soap:Body>");
    // A fault, once set, replaces the body element in the output even when both are present.
    if (soapFault != null) {
      buffer.append(soapFault);
    } else {
      buffer.append(bodyElement);
    }
    buffer.append("</soap:Body>");
    return buffer.toString();
  }
}
