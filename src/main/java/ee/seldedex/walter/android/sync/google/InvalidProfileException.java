/*
 * Checked exception that HealthGDataClient throws when the service answers a request with HTTP
 * 403.
 */
package ee.seldedex.walter.android.sync.google;

public class InvalidProfileException extends Exception {

	private static final long serialVersionUID = 4346574360489571457L;

	public InvalidProfileException() {
		super();
	}

	public InvalidProfileException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidProfileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
