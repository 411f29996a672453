/*
 * Holds one expected range for a measurement, stored in the "expected_result" table and read from
 * "ExpectedResult" XML. Its classificator Term is a required element, while the min and max bounds
 * and the unit are optional. The back reference to ExpectedRecord lives only in the database, so
 * nesting under an ExpectedRecord's constraints list does not cycle in XML.
 */
package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "expected_result")
@Root(name = "ExpectedResult")
public class ExpectedResult implements Serializable {

	private static final long serialVersionUID = 7708268228780622071L;

	/**
	 * Database-generated key; not part of XML, so deserialized results arrive with a null id.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	/**
	 * Required in XML: an ExpectedResult element without a classificator fails to deserialize.
	 */
	@DatabaseField(foreign = true)
	@Element
	private Term classificator;

	/**
	 * Bounds are kept as strings; nothing here parses or compares them.
	 */
	@DatabaseField
	@Element(required = false)
	private String minStr;

	@DatabaseField
	@Element(required = false)
	private String maxStr;
	
	@DatabaseField(foreign = true)
	@Element(required = false)
	private Term unit;

	/**
	 * Parent link used only for the database foreign key; it is set in code, not read from XML.
	 */
	@DatabaseField(foreign = true)
	private ExpectedRecord expectedRecord;

	public final Integer getId() {
		return id;
	}

	public final void setId(final Integer id) {
		this.id = id;
	}

	/**
	 * @return the classificator
	 */
	public final Term getClassificator() {
		return classificator;
	}

	/**
	 * @param classificator the classificator to set
	 */
	public final void setClassificator(final Term classificator) {
		this.classificator = classificator;
	}

	public final String getMinStr() {
		return minStr;
	}

	public final void setMinStr(final String minStr) {
		this.minStr = minStr;
	}

	public final String getMaxStr() {
		return maxStr;
	}

	public final void setMaxStr(final String maxStr) {
		this.maxStr = maxStr;
	}

	public final Term getUnit() {
		return unit;
	}

	public final void setUnit(final Term unit) {
		this.unit = unit;
	}

	public final ExpectedRecord getExpectedRecord() {
		return expectedRecord;
	}

	public final void setExpectedRecord(final ExpectedRecord expectedRecord) {
		this.expectedRecord = expectedRecord;
	}
}
