/*
 * Sends a SOAP envelope by HTTP POST through Apache HttpClient and rebuilds a response message
 * from the reply text. One client, built in the constructor as HTTP/1.1 without Expect: continue,
 * is shared by call, setCredentials and shutdown. Credentials must therefore be set before the
 * calls that need them, and shutdown belongs after the last call. Replies are parsed with regular
 * expressions, not with an XML parser.
 */
package ee.seldedex.soap.transport;

import ee.seldedex.soap.base.SOAPBody;
import ee.seldedex.soap.base.SOAPBodyElement;
import ee.seldedex.soap.base.SOAPEnvelope;
import ee.seldedex.soap.base.SOAPFault;
import ee.seldedex.soap.base.SOAPHeader;
import ee.seldedex.soap.base.SOAPHeaderElement;
import ee.seldedex.soap.base.SOAPMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Unsecured HTTP connections.
 * 
 */
public class HttpConnection extends SOAPTransport {

	/**
	 * The [^<]* part accepts any namespace prefix, e.g. soap:Header or SOAP-ENV:Header; the greedy
	 * group spans from the first opening tag to the last closing one.
	 */
	private static final Pattern HEADER_PATTERN = Pattern
			.compile("<[^<]*:Header>(.*)</[^<]*:Header>");
	private static final Pattern BODY_PATTERN = Pattern
			.compile("<[^<]*:Body>(.*)</[^<]*:Body>");
	/**
	 * Fault tags are matched without a prefix, and only inside the extracted body text.
	 */
	private static final Pattern FAULT_CODE_PATTERN = Pattern
			.compile("<faultcode>(.*)</faultcode>");
	private static final Pattern FAULT_STRING_PATTERN = Pattern
			.compile("<faultstring>(.*)</faultstring>");

	protected DefaultHttpClient httpclient;

	public HttpConnection() {
		HttpParams params = new BasicHttpParams();
		// Disabling Expect: continue sends the POST body at once rather than waiting for an
		// interim reply from the server.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, false);

		httpclient = new DefaultHttpClient(params);
	}

	@Override
	public SOAPMessage call(SOAPMessage request, String to)
			throws ClientProtocolException, IOException,
			AuthenticationException {

		HttpPost httpRequest = new HttpPost(to);
		httpRequest.setHeader("Content-Type", "text/xml;charset=UTF-8");

		HttpEntity requestEntity = new StringEntity(request.getSoapEnvelope()
				.toString(), "UTF-8");
		httpRequest.setEntity(requestEntity);

		HttpResponse httpResponse = httpclient.execute(httpRequest);

		int code = httpResponse.getStatusLine().getStatusCode();
		// A 500 passes because SOAP faults arrive with that status and are parsed below; a 401
		// becomes an AuthenticationException, and every other code an IllegalStateException.
		switch (code) {
		case 200:
		case 201:
		case 500:
			break;
		case 401:
			throw new AuthenticationException();
		default:
			throw new IllegalStateException("Response code " + code + ".");
		}

		HttpEntity responseEntity = httpResponse.getEntity();

		SOAPMessage response = new SOAPMessage();
		// Without a response entity the returned message has no envelope.
		if (responseEntity != null) {
			StringWriter soapResponse = new StringWriter();
			InputStream in = responseEntity.getContent();
			try {
				// Decodes as UTF-8, like the request. readLine drops line breaks, which the
				// patterns rely on.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					soapResponse.append(line);
				}
			} catch (IOException e) {
				throw e;
			} catch (RuntimeException e) {
				// Aborting drops the connection on an unexpected runtime error; the finally block
				// closes the stream on every path.
				httpRequest.abort();
				throw e;
			} finally {
				in.close();
			}
			SOAPHeader soapHeader = new SOAPHeader();
			Matcher hm = HEADER_PATTERN.matcher(soapResponse.toString());
			if (hm.find()) {
				soapHeader.setHeaderElement(new SOAPHeaderElement(hm.group(1)));
			}
			// The body element is set whenever a Body matches, so a fault reply keeps its raw text
			// too, though toString then prints the fault instead.
			SOAPBody soapBody = new SOAPBody();
			Matcher bm = BODY_PATTERN.matcher(soapResponse.toString());
			if (bm.find()) {
				String body = bm.group(1);
				soapBody.setBodyElement(new SOAPBodyElement(body));

				// Faults are built only for 500 replies, and each setter runs only if its tag
				// matches. For example, a body holding just <faultstring>x</faultstring> gives a
				// fault with string x and no code set.
				if (code == 500) {
					SOAPFault soapFault = new SOAPFault();
					Matcher fc = FAULT_CODE_PATTERN.matcher(body);
					if (fc.find()) {
						soapFault.setFaultCode(fc.group(1));
					}

					Matcher fs = FAULT_STRING_PATTERN.matcher(body);
					if (fs.find()) {
						soapFault.setFaultString(fs.group(1));
					}
					soapBody.setFault(soapFault);
				}
			}
			SOAPEnvelope envelope = new SOAPEnvelope();
			envelope.setBody(soapBody);
			envelope.setHeader(soapHeader);

			response = new SOAPMessage();
			response.setSoapEnvelope(envelope);
		}
		return response;
	}

	/**
	 * Specify username and password for HTTP basic authorization.
	 * 
	 * Also setup a preemptive authentication interceptor so that we don't need
	 * to make sure we receive 401 status before sending credentials
	 */
	public void setCredentials(String host, int port, String username,
			String password) {
		// The credentials apply only to the given host and port.
		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(host, port),
				new UsernamePasswordCredentials(username, password));
		BasicHttpContext httpContext = new BasicHttpContext();
		// Generate BASIC scheme object and stick it to the local
		// execution context
		BasicScheme basicScheme = new BasicScheme();
		httpContext.setAttribute("preemtive-auth", basicScheme);

		// Add as the first request interceptor
		httpclient.addRequestInterceptor(new PreemptiveAuth(), 0);
	}

	public void shutdown() {
		httpclient.getConnectionManager().shutdown();
	}
}
