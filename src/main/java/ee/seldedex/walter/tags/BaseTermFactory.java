/*
 * Builds an in-memory catalogue of terms from lists the subclass supplies, and indexes them for
 * lookup by uuid and by code. init must run before any getter, since every map stays null until
 * then. init indexes the record types from createRecordTypes, then each type's inputs and those
 * inputs' units, then the groups from createRecordGroups, stores createUnitGroups as is, and
 * merges every uuid map into allTerms. Lookups by Term try the uuid first and fall back to the
 * term's codes. Group lists come back sorted by RecordGroupComparator, while type lists keep
 * HashMap order.
 */
package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Code;
import ee.seldedex.walter.domain.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for implementing term factories.
 * 
 * 
 */
public abstract class BaseTermFactory implements TermFactory {
    private Map<String, List<Unit>> unitGroups;
    private Map<String, RecordType> typesUuidMap;
    /**
     * Outer key is the coding system, inner key the code value; a type coded UCUM "kg" sits at
     * typesCodesMaps.get("UCUM").get("kg"). The other codes maps have the same shape.
     */
    private Map<String, Map<String, RecordType>> typesCodesMaps;
    private Map<String, Input> inputsUuidMap;
    private Map<String, Map<String, Input>> inputsCodesMaps;
    private Map<String, RecordGroup> groupsUuidMap;
    private Map<String, Map<String, RecordGroup>> groupsCodesMaps;
    private Map<String, Unit> unitsUuidMap;
    private Map<String, Map<String, Unit>> unitsCodesMaps;
    /**
     * Single uuid index over groups, types, inputs and units, used by getTerm.
     */
    private Map<String, Term> allTerms;

    /**
     * Default constructor.
     * 
     */
    protected BaseTermFactory() {
    }

    /**
     * Creates the terms and indexes them by uuid and by codes.
     */
    public void init() {
        typesUuidMap = new HashMap<String, RecordType>();
        typesCodesMaps = new HashMap<String, Map<String, RecordType>>();
        inputsUuidMap = new HashMap<String, Input>();
        inputsCodesMaps = new HashMap<String, Map<String, Input>>();
        inputsUuidMap = new HashMap<String, Input>();
        inputsCodesMaps = new HashMap<String, Map<String, Input>>();
        unitsUuidMap = new HashMap<String, Unit>();
        unitsCodesMaps = new HashMap<String, Map<String, Unit>>();
        // Each returned type must have a non-null inputs list, because both loops below iterate it
        // without a null check; an input's unit list may be null and is skipped.
        List<RecordType> types = this.createRecordTypes();
        this.addTerms(types, typesUuidMap, typesCodesMaps);

        for (RecordType type : types) {
            // Inputs are indexed per type, so an input reused by two types is stored once, and a
            // later input with the same uuid replaces an earlier one.
            this.addTerms(type.getInputs(), this.inputsUuidMap, inputsCodesMaps);
            for (Input input : type.getInputs()) {
                if (input.getUnits() != null) {
                    this.addTerms(input.getUnits(), this.unitsUuidMap, this.unitsCodesMaps);
                }
            }
        }

        groupsUuidMap = new HashMap<String, RecordGroup>();
        groupsCodesMaps = new HashMap<String, Map<String, RecordGroup>>();
        List<RecordGroup> groups = this.createRecordGroups();
        this.addTerms(groups, groupsUuidMap, groupsCodesMaps);

        // Unit groups are kept exactly as the subclass returns them and are not indexed.
        unitGroups = createUnitGroups();

        //add all terms
        allTerms = new HashMap<String, Term>();
        // putAll order decides clashes: if two kinds share a uuid, the later map wins, so a unit
        // overrides an input, which overrides a type, which overrides a group.
        allTerms.putAll(this.groupsUuidMap);
        allTerms.putAll(this.typesUuidMap);
        allTerms.putAll(this.inputsUuidMap);
        allTerms.putAll(this.unitsUuidMap);

    }

    /**
     * Stores each term under its uuid, with the last term winning on a duplicate uuid, then under
     * each of its codes. An inner map is created the first time a coding system appears, and a
     * repeated code value within one system also keeps the last term. Terms without codes are only
     * reachable by uuid.
     */
    private <T extends Term> void addTerms(final List<T> terms, final Map<String, T> uuidMap,
            final Map<String, Map<String, T>> codesMaps) {
        for (T t : terms) {
            uuidMap.put(t.getUuid(), t);
            if (t.getCodes() != null) {
                for (Code code : t.getCodes()) {
                    Map<String, T> termsMap = codesMaps.get(code.getCodingSystem());
                    if (termsMap == null) {
                        termsMap = new HashMap<String, T>();
                        codesMaps.put(code.getCodingSystem(), termsMap);
                    }
                    termsMap.put(code.getValue(), t);
                }
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordType> getRecordTypes() {
        // Returns a fresh list, so callers can change it without touching the index.
        List<RecordType> types = new ArrayList<RecordType>();
        for (RecordType type : this.typesUuidMap.values()) {
            types.add(type);
        }
        return types;
    }

    /**
     * {@inheritDoc}.
     */
    public RecordType getRecordType(final String typeUuid) {
        return this.typesUuidMap.get(typeUuid);
    }

    /**
     * {@inheritDoc}.
     */
    public RecordType getRecordType(final Term typeTerm) {
        // The uuid is tried first; the codes are only tried when the uuid is null or unknown.
        // Codes are checked in list order and the first hit wins: with codes [GOOGLE x, UCUM y], a
        // match on GOOGLE x stops the loop before UCUM is looked at.
        RecordType type = null;
        if (typeTerm.getUuid() != null) {
            type = this.getRecordType(typeTerm.getUuid());
        }
        if (type == null && typeTerm.getCodes() != null) {
            for (Code code : typeTerm.getCodes()) {
                Map<String, RecordType> codeMap = this.typesCodesMaps.get(code.getCodingSystem());
                if (codeMap != null) {
                    type = codeMap.get(code.getValue());
                    if (type != null) {
                        break;
                    }
                }
            }
        }
        return type;
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordType> getParentRecordTypes() {
        // Types whose parent is null count as roots.
        List<RecordType> parentTypes = new ArrayList<RecordType>();
        for (RecordType type : this.typesUuidMap.values()) {
            if (type.getParent() == null) {
                parentTypes.add(type);
            }
        }
        return parentTypes;
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordType> getChildRecordTypes(final String typeUuid) {
        List<RecordType> childTypes = new ArrayList<RecordType>();
        for (RecordType type : this.typesUuidMap.values()) {
            // Children are matched by their parent's uuid rather than by object identity; typeUuid
            // must not be null, because equals is called on it.
            if (type.getParent() != null && typeUuid.equals(type.getParent().getUuid())) {
                childTypes.add(type);
            }
        }
        return childTypes;
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordType> getChildRecordTypes(final RecordType parentType) {
        return this.getChildRecordTypes(parentType.getUuid());
    }

    /**
     * {@inheritDoc}.
     */
    public RecordType getParentRecordType(final RecordType childType) {
        // Finds the indexed type with the same uuid and returns that type's parent, so the answer
        // comes from the catalogue and not from childType's own field; an unknown uuid gives null.
        for (RecordType type : this.typesUuidMap.values()) {
            if (type.getUuid().equals(childType.getUuid())) {
                return type.getParent();
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}.
     */
    public boolean isRecordType(final Term term) {
        // Membership is judged by uuid alone; a term known only by its codes returns false.
        return this.typesUuidMap.containsKey(term.getUuid());
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordGroup> getRecordGroups() {
        List<RecordGroup> groups = new ArrayList<RecordGroup>();
        for (RecordGroup group : this.groupsUuidMap.values()) {
            groups.add(group);
        }
        // Sorting uses the numeric orderStr; groups whose order fails to parse compare as equal to
        // others, so their place is not defined by the comparator.
        Collections.sort(groups, new RecordGroupComparator());
        return groups;
    }

    /**
     * {@inheritDoc}.
     */
    public RecordGroup getRecordGroup(final String groupUuid) {
        return this.groupsUuidMap.get(groupUuid);
    }

    /**
     * {@inheritDoc}.
     */
    public RecordGroup getRecordGroup(final Term groupTerm) {
        // Resolves a group the same way getRecordType resolves a type: uuid first, then the first
        // code that matches.
        RecordGroup group = null;
        if (groupTerm.getUuid() != null) {
            group = this.getRecordGroup(groupTerm.getUuid());
        }
        if (group == null && groupTerm.getCodes() != null) {
            for (Code code : groupTerm.getCodes()) {
                Map<String, RecordGroup> codeMap = this.groupsCodesMaps.get(code.getCodingSystem());
                if (codeMap != null) {
                    group = codeMap.get(code.getValue());
                    if (group != null) {
                        break;
                    }
                }
            }
        }
        return group;
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordGroup> getParentRecordGroups() {
        List<RecordGroup> parentGroups = new ArrayList<RecordGroup>();
        for (RecordGroup group : this.groupsUuidMap.values()) {
            if (group.getParent() == null) {
                parentGroups.add(group);
            }
        }
        Collections.sort(parentGroups, new RecordGroupComparator());
        return parentGroups;
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordGroup> getChildRecordGroups(final String groupUuid) {
        List<RecordGroup> childGroups = new ArrayList<RecordGroup>();
        for (RecordGroup group : this.groupsUuidMap.values()) {
            if (group.getParent() != null && groupUuid.equals(group.getParent().getUuid())) {
                childGroups.add(group);
            }
        }
        Collections.sort(childGroups, new RecordGroupComparator());
        return childGroups;
    }

    /**
     * {@inheritDoc}.
     */
    public List<RecordGroup> getChildRecordGroups(final RecordGroup parentGroup) {
        return this.getChildRecordGroups(parentGroup.getUuid());
    }

    /**
     * {@inheritDoc}.
     */
    public boolean isRecordGroup(final Term term) {
        return this.groupsUuidMap.containsKey(term.getUuid());
    }

    /**
     * Gets the term by known uuid.
     * 
     * @param uuid
     *            to find for.
     * @return term for uuid; null - if not found.
     */
    public Term getTerm(final String uuid) {
        // Depends on init having filled allTerms; an unknown uuid returns null.
        return this.allTerms.get(uuid);
    }

    /**
     * Internal method for creating record groups; called from init().
     * 
     * @return the created object.
     */
    protected abstract List<RecordGroup> createRecordGroups();

    /**
     * Internal method for creating record types; called from init().
     * 
     * @return the created object.
     */
    protected abstract List<RecordType> createRecordTypes();

    /**
     * {@inheritDoc}.
     */
    public Map<String, List<Unit>> getUnitGroups() {
        // Returns the map built by createUnitGroups during init, or null before init.
        return this.unitGroups;
    }

    /**
     * Internal method for creating unit groups; called from init().
     * 
     * @return the created object.
     */
    protected abstract Map<String, List<Unit>> createUnitGroups();
}
