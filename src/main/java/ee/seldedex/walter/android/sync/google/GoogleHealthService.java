package ee.seldedex.walter.android.sync.google;

/**
 * The Health services: the auth-token type AccountManager issues for each, and its feeds' base
 * URL. The system property google.health.host replaces the host part of the base URL.
 */
public enum GoogleHealthService {
	HEALTH("health", "/health/feeds"),
	H9("weaver", "/h9/feeds");

	private final String name;
	private final String path;

	private GoogleHealthService(final String name, final String path) {
		this.name = name;
		this.path = path;
	}

	public final String getName() {
		return name;
	}

	public final String getBaseURL() {
		return System.getProperty("google.health.host", "https://www.google.com") + path;
	}
}
