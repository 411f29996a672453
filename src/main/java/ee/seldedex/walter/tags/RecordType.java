/*
 * Describes one kind of record as a serializable Term. It holds on/off switches for commenting,
 * grouping, time, date, visibility and charting, an ordered list of Input fields, and an optional
 * parent type that forms a tree. SerializedTermFactory reads these objects back through Java
 * deserialization, and equality follows uuid only.
 */
package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Term;

import java.util.ArrayList;
import java.util.List;

public class RecordType extends Term {

	/**
	 * Must stay unchanged so that previously written lists still deserialize; on a mismatch
	 * ObjectInputStream throws, SerializedTermFactory catches it, and it is left with an empty
	 * type list.
	 */
	private static final long	serialVersionUID	= -4612979429524122956L;

	/**
	 * Null marks a top-level type; because the setter is protected, only this package or a
	 * subclass can set it.
	 */
	private RecordType			parent				 = null;
	/**
	 * Every switch starts on except canDrawChart, which starts off.
	 */
	private boolean				commentingEnabled	 = true;
	private boolean				groupEnabled		 = true;
	private boolean				timeEnabled			 = true;
	private boolean				dateEnabled			 = true;
	private boolean				visible				 = true;
	/**
	 * getInputs hands out this live list and setInputs stores the caller's list itself, so edits
	 * made through either side show on the other; setting null makes getInputs return null.
	 */
	private List<Input>			inputs				 = new ArrayList<Input>();
	private boolean				canDrawChart		 = false;

	public RecordType() {
	}

	public RecordType(String uuid) {
		this.setUuid(uuid);
	}

	public final RecordType getParent() {
		return this.parent;
	}

	protected final void setParent(RecordType parent) {
		this.parent = parent;
	}

	public final boolean isCommentingEnabled() {
		return this.commentingEnabled;
	}

	public final void setCommentingEnabled(boolean commentingEnabled) {
		this.commentingEnabled = commentingEnabled;
	}

	public final boolean isGroupEnabled() {
		return this.groupEnabled;
	}

	public final void setGroupEnabled(boolean groupEnabled) {
		this.groupEnabled = groupEnabled;
	}

	public final boolean isTimeEnabled() {
		return this.timeEnabled;
	}

	public final void setTimeEnabled(boolean timeEnabled) {
		this.timeEnabled = timeEnabled;
	}

	public final boolean isDateEnabled() {
		return this.dateEnabled;
	}

	public final void setDateEnabled(boolean dateEnabled) {
		this.dateEnabled = dateEnabled;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final List<Input> getInputs() {
		return this.inputs;
	}

	public final void setInputs(List<Input> inputs) {
		this.inputs = inputs;
	}

	public boolean isCanDrawChart() {
		return this.canDrawChart;
	}

	public void setCanDrawChart(boolean canDrawChart) {
		this.canDrawChart = canDrawChart;
	}

	/**
	 * Equality rests on uuid alone; any argument that is not a RecordType is unequal, and a
	 * null uuid throws NullPointerException.
	 */
	@Override
	public boolean equals(Object aThat) {
		return aThat instanceof RecordType && this.getUuid().equals(((RecordType) aThat).getUuid());
	}
}
