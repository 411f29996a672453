/*
 * Extends the HTTP transport with HTTPS. useKeyStore loads a keystore as the trust store, builds
 * an SSL socket factory from it and registers that factory for the https scheme on port 443 in the
 * inherited client, so later calls trust the certificates it holds.
 */
package ee.seldedex.soap.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Secured HTTPS connection.
 * 
 */
public class HttpsConnection extends HttpConnection {

  private SSLSocketFactory socketFactory;

  public HttpsConnection() {
    super();
    socketFactory = SSLSocketFactory.getSocketFactory();
  }

  public SSLSocketFactory getSocketFactory() {
    return socketFactory;
  }

  /**
   * Specify properties for customizing TLS/SSL (https) connection.
   */
  public void useKeyStore(File keystore, String type, String password)
      throws Exception {
    FileInputStream instream = new FileInputStream(keystore);
    useKeyStore(instream, type, password);
  }

  public void useKeyStore(InputStream in, String type, String password)
      throws Exception {
    KeyStore trustStore = KeyStore.getInstance(type);
    try {
      // The stream is closed even if loading fails; the File overload relies on this to close the
      // stream it opens.
      trustStore.load(in, password.toCharArray());
    } finally {
      in.close();
    }
    socketFactory = new SSLSocketFactory(trustStore);
    Scheme scheme = new Scheme("https", socketFactory, 443);
    httpclient.getConnectionManager().getSchemeRegistry().register(scheme);
  }

}
