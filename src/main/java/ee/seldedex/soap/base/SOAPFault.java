/*
 * Holds a SOAP fault's code and message and writes them as a soap:Fault element, with the values
 * inside its faultcode and faultstring children exactly as they were set.
 */
package ee.seldedex.soap.base;

/**
 * Class wrapper for SOAP:Fault element.
 */
public class SOAPFault {
  private String faultCode;

  private String faultString;

  public String getFaultCode() {
    return faultCode;
  }

  public void setFaultCode(String faultCode) {
    this.faultCode = faultCode;
  }

  public String getFaultString() {
    return faultString;
  }

  public void setFaultString(String faultString) {
    this.faultString = faultString;
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // A field that was never set is written as the text null, because StringBuilder.append writes
    // a null String that way.
    buffer.append("<soap:Fault><faultcode>").append(faultCode).append("</faultcode>");
    buffer.append("<faultstring>").append(faultString).append("</faultstring></soap:Fault>");
    return buffer.toString();
  }
}
