package ee.seldedex.soap.base;

import ee.seldedex.soap.util.Namespaces;

/**
 * Class wrapper for SOAP:Envelope element; its text is the whole request.
 */
public class SOAPEnvelope {
  private SOAPHeader header;

  private SOAPBody body;

  public SOAPEnvelope() {}

  public SOAPEnvelope(SOAPBody body) {
    this.body = body;
  }

  public SOAPBody getBody() {
    return body;
  }

  public void setBody(SOAPBody body) {
    this.body = body;
  }

  public SOAPHeader getHeader() {
    return header;
  }

  public void setHeader(SOAPHeader header) {
    this.header = header;
  }

  /**
   * The header is written only when one is set.
   */
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("<soap:Envelope xmlns:soap=\"").append(Namespaces.SOAP_ENVELOPE).append("\">");
    if (header != null) {
      buffer.append(header);
    }
    buffer.append(body);
    buffer.append("</soap:Envelope>");
    return buffer.toString();
  }
}
