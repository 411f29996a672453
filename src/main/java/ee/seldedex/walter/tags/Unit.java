/*
 * A unit of measure as a Term: it carries its UnitsSystem, a required flag that starts false, and
 * the UnitGroups it belongs to.
 */
package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Term;

import java.util.ArrayList;
import java.util.List;

public class Unit extends Term {

	private static final long	serialVersionUID	 = -8936268505237773946L;

	private boolean				required;

	/**
	 * Stays null until setUnitGroup or addUnitGroup is called, so getUnitGroup can return null.
	 */
	private List<UnitGroup>		unitGroupsList;

	public Unit(String uuid, String name, UnitsSystem system) {
		this.setUuid(uuid);
		this.setName(name);
		this.system = system;
	}

	private UnitsSystem			system;

	public final UnitsSystem getSystem() {
		return this.system;
	}

	public final void setSystem(UnitsSystem system) {
		this.system = system;
	}

	public final List<UnitGroup> getUnitGroup() {
		return this.unitGroupsList;
	}

	public final void setUnitGroup(List<UnitGroup> unitGroup) {
		this.unitGroupsList = unitGroup;
	}

	/**
	 * Creates the list on first use, then adds; a null group is ignored, although the empty list
	 * is still created.
	 */
	public final void addUnitGroup(UnitGroup unitGroup) {
		if (this.unitGroupsList == null) {
			this.unitGroupsList = new ArrayList<UnitGroup>();
		}
		if (unitGroup != null) {
			this.unitGroupsList.add(unitGroup);
		}
	}

	public final boolean isRequired() {
		return this.required;
	}

	public final void setRequired(boolean required) {
		this.required = required;
	}

}
