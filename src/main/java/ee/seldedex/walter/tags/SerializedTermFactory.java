/*
 * Builds the term catalogue from three Java-serialized streams: a List of RecordType, a List of
 * RecordGroup, and a Map from String to List of Unit. Each create method wraps its stream in an
 * ObjectInputStream, reads one object, copies it into a fresh collection, and closes the stream in
 * finally whether or not reading worked.
 */
package ee.seldedex.walter.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerializedTermFactory extends BaseTermFactory {

	private InputStream	typesIn;
	private InputStream	groupsIn;
	private InputStream	unitsIn;

	public SerializedTermFactory(InputStream typesIn, InputStream groupsIn, InputStream unitsIn) {
		this.typesIn = typesIn;
		this.groupsIn = groupsIn;
		this.unitsIn = unitsIn;
		// The streams are stored before init() runs, so anything init() reaches finds them set.
		this.init();
	}

	@Override
	protected List<RecordType> createRecordTypes() {
		List<RecordType> types = new ArrayList<RecordType>();
		try {
			ObjectInputStream in = new ObjectInputStream(this.typesIn);
			types.addAll((List<RecordType>) in.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				this.typesIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return types;
	}

	@Override
	protected List<RecordGroup> createRecordGroups() {

		List<RecordGroup> groups = new ArrayList<RecordGroup>();

		try {
			ObjectInputStream in = new ObjectInputStream(this.groupsIn);
			groups.addAll((List<RecordGroup>) in.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				this.groupsIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return groups;
	}

	@Override
	protected Map<String, List<Unit>> createUnitGroups() {

		Map<String, List<Unit>> unitsMap = new HashMap<String, List<Unit>>();
		try {
			ObjectInputStream in = new ObjectInputStream(this.unitsIn);
			unitsMap.putAll((Map<String, List<Unit>>) in.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				this.unitsIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return unitsMap;
	}
}
