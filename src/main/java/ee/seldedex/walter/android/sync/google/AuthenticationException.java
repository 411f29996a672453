package ee.seldedex.walter.android.sync.google;

/**
 * The service refused the auth token (HTTP 401).
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = -6710563271245931265L;

	public AuthenticationException() {
		super();
	}
}
