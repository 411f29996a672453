package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "record_value")
@Root(name = "RecordValue", strict = false)
public class RecordValue implements Serializable {

	private static final long serialVersionUID = 1106017950702761561L;

	@DatabaseField(generatedId = true)
	private Integer id;
	
	/**
	 * The back-reference to the owning record is stored only in the database and is not serialized
	 * to XML.
	 */
	@DatabaseField(foreign = true)
	private Record record;

	/**
	 * Classificator that defines recordvalue unambiguosly.
	 */
	@DatabaseField(foreign = true)
	@Element(required = false)
	private Term classificator;

	@DatabaseField
	@Element(required = false)
	private String value;

	@DatabaseField(foreign = true)
	@Element(required = false)
	private Term unit;

	/**
	 * Return recordValue id.
	 * @return Integer
	 */
	public final Integer getId() {
		return id;
	}

	/**
	 * Set recordValue id.
	 * @param id Integer
	 */
	public final void setId(final Integer id) {
		this.id = id;
	}

	/**
	 * Return the record.
	 * @return Record
	 */
	public final Record getRecord() {
		return record;
	}

	/**
	 * Set the record.
	 * @param record Record
	 */
	public final void setRecord(final Record record) {
		this.record = record;
	}

	/**
	 * Return the classificator of the recordValue.
	 * @return the classificator
	 */
	public final Term getClassificator() {
		return classificator;
	}

	/**
	 * Set the classificator of the recordValue.
	 * @param classificator the classificator to set
	 */
	public final void setClassificator(final Term classificator) {
		this.classificator = classificator;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Return the unit.
	 */
	public final Term getUnit() {
		return unit;
	}

	/**
	 * Set the unit.
	 * @param unit the unit to set
	 */
	public final void setUnit(final Term unit) {
		this.unit = unit;
	}
}
