/*
 * Adds a Basic Authorization header to each outgoing request before it is sent. The credentials
 * come from the credentials provider in the request's context, looked up for the target host and
 * port. A request that already has an Authorization header passes through unchanged, as does one
 * whose context has no provider or no target host.
 */
package ee.seldedex.soap.transport;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends Basic authorization with the first request, from the client's credentials for the
 * target host and port, instead of waiting for a 401 challenge.
 */
public class PreemptiveAuth implements HttpRequestInterceptor {

  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    // Requests that are already authorized are skipped, so this interceptor never adds a second
    // Authorization header.
    if (request.containsHeader("Authorization")) {
      return;
    }
    CredentialsProvider provider =
        (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
    HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
    if (provider == null || target == null) {
      return;
    }
    Credentials credentials =
        provider.getCredentials(new AuthScope(target.getHostName(), target.getPort()));
    // If no credentials are stored for that host and port, the request goes out without
    // authorization.
    if (credentials != null) {
      request.addHeader(new BasicScheme().authenticate(credentials, request, context));
    }
  }
}
