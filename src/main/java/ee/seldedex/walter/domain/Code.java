/*
 * Maps a value and coding system pair to the "code" table and to a "Code" XML element. Only value
 * and codingSystem go to XML; the generated id and the linked Term are kept in the database only.
 */
package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Unique object that can be reused in many objects all over model.
 */
@DatabaseTable(tableName = "code")
@Root(name = "Code")
public class Code implements Serializable {

	private static final long serialVersionUID = -3022378972395089981L;

	@DatabaseField(generatedId = true)
	private Integer id;

	/**
	 * Both fields share the index name code_inx, so ORMLite builds one index over value and
	 * codingSystem together.
	 */
	@DatabaseField(indexName = "code_inx")
	@Element
	private String value;

	@DatabaseField(indexName = "code_inx")
	@Element
	private String codingSystem;

	/**
	 * Foreign reference to the owning Term, indexed for lookups by term and left out of XML.
	 */
	@DatabaseField(foreign = true, index = true)
	private Term term;

	public Code() {
	}

	public Code(final String value, final String codingSystem) {
		this.value = value;
		this.codingSystem = codingSystem;
	}
	
	/**
	 * Copies only value and codingSystem; the copy has a null id and no term, so it becomes a new
	 * row when saved.
	 */
	public Code(final Code code) {
		this(code.getValue(), code.getCodingSystem());
	}

	/**
	 * Return the db identifier.
	 */
	public final Integer getId() {
		return id;
	}

	public final void setId(final Integer id) {
		this.id = id;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(final String value) {
		this.value = value;
	}

	public final String getCodingSystem() {
		return codingSystem;
	}

	public final void setCodingSystem(final String codingSystem) {
		this.codingSystem = codingSystem;
	}

	public final Term getTerm() {
		return term;
	}

	public final void setTerm(final Term term) {
		this.term = term;
	}
}
