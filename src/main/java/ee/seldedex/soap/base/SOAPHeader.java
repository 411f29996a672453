/*
 * Holds at most one header element and renders it as a soap:Header string; with no element set,
 * toString still emits an empty soap:Header pair.
 */
package ee.seldedex.soap.base;

/**
 * Class wrapper for SOAP:Header element.
 */
public class SOAPHeader {
  private SOAPHeaderElement headerElement;

  public SOAPHeaderElement getHeaderElement() {
    return headerElement;
  }

  public void setHeaderElement(SOAPHeaderElement headerElement) {
    this.headerElement = headerElement;
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("<soap:Header>");
    if (headerElement != null) {
      buffer.append(headerElement);
    }
    buffer.append("</soap:Header>");
    return buffer.toString();
  }
}
