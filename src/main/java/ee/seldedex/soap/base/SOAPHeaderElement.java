package ee.seldedex.soap.base;

/**
 * Content of the SOAP:Header element, kept as XML text.
 */
public class SOAPHeaderElement {
  private String content;

  public SOAPHeaderElement(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }

  public String toString() {
    return content;
  }
}
