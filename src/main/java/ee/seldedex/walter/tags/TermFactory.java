/*
 * Lookup contract over a catalogue of record types, record groups and unit lists, each reachable
 * by a Term or by its uuid string, with separate calls for top-level entries and for the children
 * of a given parent.
 */
package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Term;

import java.util.List;
import java.util.Map;

public interface TermFactory {

	public RecordType getParentRecordType(RecordType child);

	public List<RecordType> getChildRecordTypes(RecordType parent);

	public List<RecordType> getChildRecordTypes(String uuid);

	public List<RecordType> getRecordTypes();

	public List<RecordType> getParentRecordTypes();

	public Map<String, List<Unit>> getUnitGroups();

	public RecordType getRecordType(Term term);

	public RecordType getRecordType(String uuid);

	public Term getTerm(String uuid);

	public RecordGroup getRecordGroup(Term term);

	public RecordGroup getRecordGroup(String uuid);

	public List<RecordGroup> getRecordGroups();

	public List<RecordGroup> getParentRecordGroups();

	public List<RecordGroup> getChildRecordGroups(RecordGroup part);

	public List<RecordGroup> getChildRecordGroups(String uuid);

	public boolean isRecordGroup(Term term);

	public boolean isRecordType(Term term);

	/**
	 * Fixed uuids of particular terms, kept as plain strings for the uuid-based lookups.
	 */
	public final static String	CHOLESTEROL_TOTAL_UUID		= "cholesterol.total";
	public final static String	CHOLESTEROL_HDL_UUID		= "cholesterol.hdl";
	public final static String	CHOLESTEROL_LDL_UUID		= "cholesterol.ldl";
	public final static String	BLOOD_SUGAR_LEVEL_UUID		= "bloodSugar.level";

}
