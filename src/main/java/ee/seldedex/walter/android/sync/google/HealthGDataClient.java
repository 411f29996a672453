/*
 * Talks to a GData health service whose base URL comes from the injected service object.
 * retrieveProfiles GETs the profile list and pulls profiles out of the Atom reply with a regular
 * expression. sendResults wraps a caller-supplied document in an Atom entry and POSTs it to the
 * chosen profile. Both paths end in executeRequest, which adds the stored token as a GoogleLogin
 * Authorization header, maps status codes to exceptions and returns the body as a string, or null
 * on a transport failure. The token must be set before either call, and the profile id before
 * sendResults.
 */
package ee.seldedex.walter.android.sync.google;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import roboguice.util.Ln;

public class HealthGDataClient {

	/**
	 * Sent with every request; retrieveProfiles and sendResults throw IllegalStateException while
	 * it is null.
	 */
	private String authToken;
	/**
	 * Target of sendResults; retrieveProfiles does not set it, so the caller picks one of the
	 * returned profiles and sets it.
	 */
	private String profileId;
	
	private GoogleHealthService service;
	
	/**
	 * Each hit is one profile entry: group 1 is the title text and group 2 the content, limited to
	 * word characters and dots. The reply must use single-quoted attributes with nothing between
	 * the two tags, or the entry is skipped.
	 */
	private static final Pattern PROFILE_PATTERN = Pattern.compile("<title type='text'>([^<]*)</title><content type='text'>([\\w\\.]*)</content>");
	
	/**
	 * ATOM_HEADER and ATOM_FOOTER bracket a single Atom entry; sendResults puts the notice and the
	 * payload between them.
	 */
	private static final String ATOM_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			"<entry xmlns=\"http://www.w3.org/2005/Atom\">";
	
	private static final String ATOM_FOOTER = "</entry>";
	
	/**
	 * Two %s slots, filled by String.format with the title and then the content; neither is
	 * XML-escaped.
	 */
	private static final String NOTICE = "<title type=\"text\">%s</title>" +
			"<content type=\"text\">%s</content>";
	
	public HealthGDataClient(GoogleHealthService service) {
		this.service = service;
	}
	
	/**
	 * @return the authToken
	 */
	public final String getAuthToken() {
		return authToken;
	}
	
	/**
	 * @param authToken the authToken to set
	 */
	public final void setAuthToken(final String authToken) {
		this.authToken = authToken;
	}
	
	/**
	 * @return the profileId
	 */
	public final String getProfileId() {
		return profileId;
	}
	
	/**
	 * @param profileId the profileId to set
	 */
	public final void setProfileId(final String profileId) {
		this.profileId = profileId;
	}
	
	/**
	 * @return the service
	 */
	public final GoogleHealthService getService() {
		return service;
	}
	
	/**
	 * @param service the service to set
	 */
	public final void setService(final GoogleHealthService service) {
		this.service = service;
	}
	
	/**
	 * Retrieve all profiles that an account has to access.
	 */
	public List<GoogleHealthProfile> retrieveProfiles() throws AuthenticationException {
		if (authToken == null)
			throw new IllegalStateException("AuthToken must not be null.");
		List<GoogleHealthProfile> profiles = new ArrayList<GoogleHealthProfile>();
		try {
			String data = retrieveData(service.getBaseURL() + "/profile/list");
			// A failed request yields no data.
			if (data != null) {
				Matcher m = PROFILE_PATTERN.matcher(data);
				// Each find() resumes after the previous match, so every matching entry yields one
				// profile, built from the content match and the XML-unescaped title.
				while (m.find()) {
					profiles.add(new GoogleHealthProfile(m.group(2),
							StringEscapeUtils.unescapeXml(m.group(1))));
				}
			}
		} catch (InvalidProfileException e) {
			// A 403 reply lands here before any profile is added, so the caller gets an empty
			// list; a 401 still propagates as AuthenticationException and other error codes as
			// IllegalStateException.
			Ln.e(e);
		}
		return profiles;
	}
	
	public String sendResults(final String ccr) throws AuthenticationException, InvalidProfileException {
		if (authToken == null)
			throw new IllegalStateException("AuthToken must not be null");
		if (profileId == null)
			throw new IllegalStateException("ProfileId must not be null.");
		
		String notice = String.format(NOTICE, "Records post notice", "The Android posted the following data to your profile:");
		
		StringBuilder atom = new StringBuilder();
		// The ccr text is inserted verbatim between the notice and the footer, so it must already
		// be well-formed XML for the entry to stay valid.
		atom.append(ATOM_HEADER).append(notice).append(ccr).append(ATOM_FOOTER);
		
		String url = service.getBaseURL() + "/register/ui/" + profileId;
		
		// Returns the response body, or null when the request could not be encoded, sent or read.
		return postData(url, atom.toString());
	}
	
	private String retrieveData(String requestUrl) throws AuthenticationException, InvalidProfileException {
		return executeRequest(new HttpGet(requestUrl));
	}
	
	private String postData(String requestUrl, String atom) throws AuthenticationException, InvalidProfileException {
		HttpPost httppost = new HttpPost(requestUrl);
		httppost.setHeader("Content-Type", "application/atom+xml");
		try {
			// UTF-8 bytes match the encoding declared in ATOM_HEADER.
			httppost.setEntity(new ByteArrayEntity(atom.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			Ln.e(e, "Clould not set string entity.");
			return null;
		}
		return executeRequest(httppost);
	}
	
	/**
	 * Only 200 and 201 count as success; 401 throws AuthenticationException, 403
	 * InvalidProfileException, and any other code an unchecked IllegalStateException. A success
	 * with no entity returns an empty string.
	 */
	private String executeRequest(HttpUriRequest request) throws AuthenticationException, InvalidProfileException {
		
		// Set the security token.
		request.setHeader("Authorization", "GoogleLogin auth=" + authToken);
		
		StringBuilder data = new StringBuilder();
		HttpClient httpclient = new DefaultHttpClient();
		BufferedReader reader = null;
		try {
			HttpResponse response = httpclient.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			switch (responseCode) {
			case 200:
			case 201:
				break;
			case 401:
				throw new AuthenticationException();
			case 403:
				throw new InvalidProfileException();
			default:
				throw new IllegalStateException("Unable to connect to Health service. Response code " + responseCode + ".");
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				char[] buff = new char[1024];
				int l = 0;
				// Reads up to 1024 chars at a time until end of stream; the reader decodes with
				// the platform default charset.
				while ((l = reader.read(buff)) != -1) {
					data.append(buff, 0, l);
				}
			}
			
		} catch (ClientProtocolException e) {
			Ln.e(e, "Client protocol exception occured.");
			return null;
		} catch (IOException e) {
			Ln.e(e, "IO exception occured.");
			return null;
		} finally {
			// Closing in finally releases the stream on both the success and the failure path; an
			// error while closing is swallowed.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		Ln.d(data.toString());
		return data.toString();
	}
	
}
