package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ee.seldedex.walter.domain.utils.Tables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A term is phrase used in chosen subject domain for some concept. This class is
 * used as base class for record types, record groups and inputs.
 * 
 */
@DatabaseTable(tableName = Tables.TERM)
@Root(name = "Term")
public class Term implements Serializable {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -5363658262579196471L;

    /**
     * Unique identifier of this term.
     */
    @DatabaseField(id = true, uniqueIndex = true)
    @Element(required = false)
    private String uuid;

    /**
     * Name or title of this term.
     */
    @DatabaseField
    @Element(required = false)
    private String name;

    /**
     * list of codes by various coding systems.
     */
    @ElementList(entry = "code", name = "codes", required = false)
    private List<Code> codes;

    /**
     * Default Constructor for sub classes.
     */
    public Term() {

    }

    /**
     * Constructor.
     * 
     * @param theUuid
     *            .
     * @param theName
     *            .
     */
    public Term(final String theUuid, final String theName) {
        uuid = theUuid;
        name = theName;
    }

    /**
     * Custom copy constructor; editing fields in new term should not update
     * this term.
     * 
     * @param term
     *            to copy.
     */
    public Term(final Term term) {
        // The uuid and name are shared with the source term, while each code is copied through the
        // Code copy constructor, so editing a code on the copy leaves the source unchanged.
        uuid = term.getUuid();
        name = term.getName();

        // codes
        if (term.getCodes() != null) {
            // The list is created only when the source has codes, so a null list on the source
            // stays null on the copy.
            codes = new ArrayList<Code>();
            for (Code code : term.getCodes()) {
                codes.add(new Code(code));
            }
        }
    }

    /**
     * Gets the uuid of term.
     * 
     * @return the uuid of this term.
     */
    public final String getUuid() {
        return uuid;
    }

    /**
     * Sets the uuid for this term.
     * 
     * @param theUuid
     *            the uuid of this term.
     */
    public final void setUuid(final String theUuid) {
        uuid = theUuid;
    }

    /**
     * Gets the name of term.
     * 
     * @return the name of this term.
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name of the term.
     * 
     * @param theName
     *            name for this term.
     */
    public final void setName(final String theName) {
        name = theName;
    }

    /**
     * Retrieves codes of this term. May be null or empty list. Code matching
     * should be done by equality of codingSystem attribute and one of constant
     * values.
     * 
     * @return the codes codes of this term.
     */
    public final List<Code> getCodes() {
        return codes;
    }

    /**
     * Sets the codes of this term.
     * 
     * @param theCodes
     *            the codes of this term.
     */
    public final void setCodes(final List<Code> theCodes) {
        // The given list is stored as it is, so later changes made by the caller show up in this
        // term.
        this.codes = theCodes;
    }

    /**
     * Sets the codes of this term.
     * 
     * @param theCodes
     *            the codes of this term.
     */
    public final void setCodes(final Code... theCodes) {
        //lazy initialization
        if (codes == null) {
            // Codes are appended to any existing list rather than replacing it, so calling this
            // twice keeps both sets.
            codes = new ArrayList<Code>();
        }

        //add codes
        for (int i = 0; i < theCodes.length; i++) {
            this.codes.add(theCodes[i]);
        }
    }

    /**
     * Convenience method to retrieve codes of this type.
     * 
     * @param codingSystem
     *            coding system.
     * @return value; null, if is not specified for codingSystem.
     */
    public final String findCode(final String codingSystem) {
        if (codes == null) {
            return null;
        }

        // find
        for (Code code : codes) {
            // A code whose coding system is null makes this call throw. The first match wins when
            // several codes share a coding system.
            if (code.getCodingSystem().equals(codingSystem)) {
                return code.getValue();
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Only the uuid takes part, matching equals, so two terms with the same uuid and different
        // names or codes hash alike.
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());

        return result;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a Term and an Input that share a uuid are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        Term other = (Term) obj;

        // Two terms that both have a null uuid count as equal.
        if (uuid == null) {
            if (other.uuid != null) {
                return false;
            }
        } else if (!uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }
}
