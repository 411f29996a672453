package ee.seldedex.walter.android.sync.google;

/**
 * One profile of a Google Health account: its id and its display name.
 */
public class GoogleHealthProfile {

	private final String id;
	private final String name;

	public GoogleHealthProfile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}
}
