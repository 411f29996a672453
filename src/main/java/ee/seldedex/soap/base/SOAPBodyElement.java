package ee.seldedex.soap.base;

/**
 * Content of the SOAP:Body element, kept as XML text.
 */
public class SOAPBodyElement {
  private String content;

  public SOAPBodyElement(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }

  public String toString() {
    return content;
  }
}
