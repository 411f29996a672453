package ee.seldedex.walter.domain;

import com.j256.ormlite.field.DatabaseField;

import ee.seldedex.walter.domain.xml.ISODateConverter;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Convert;

/**
 * Common fields of the synchronized entities: the uuid that identifies them, the time they were
 * created and modified, the soft-delete flag with its date, and the owner account.
 */
public class BaseEntity implements Serializable {

	private static final long serialVersionUID = 3385519432791302231L;

	@DatabaseField(id = true)
	@Element(required = false)
	private String uuid;

	@DatabaseField
	@Element(required = false)
	@Convert(ISODateConverter.class)
	private Date created;

	@DatabaseField
	@Element(required = false)
	@Convert(ISODateConverter.class)
	private Date modified;

	/**
	 * Stored as 0 or 1, so raw queries can test deleted='0'.
	 */
	@DatabaseField(defaultValue = "0")
	@Element(required = false)
	private boolean deleted;

	@DatabaseField
	@Element(required = false)
	@Convert(ISODateConverter.class)
	private Date deletedDate;

	@DatabaseField
	@Element(required = false)
	private String owner;

	public final String getUuid() {
		return uuid;
	}

	public final void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public final Date getCreated() {
		return created;
	}

	public final void setCreated(final Date created) {
		this.created = created;
	}

	public final Date getModified() {
		return modified;
	}

	public final void setModified(final Date modified) {
		this.modified = modified;
	}

	public final boolean getDeleted() {
		return deleted;
	}

	public final void setDeleted(final boolean deleted) {
		this.deleted = deleted;
	}

	public final Date getDeletedDate() {
		return deletedDate;
	}

	public final void setDeletedDate(final Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public final String getOwner() {
		return owner;
	}

	public final void setOwner(final String owner) {
		this.owner = owner;
	}
}
