/*
 * A bare Term naming a group of units; only the two-argument constructor sets uuid and name.
 */
package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Term;

public class UnitGroup extends Term {

	private static final long	serialVersionUID	 = 3919150729240676664L;

	public UnitGroup() {
	}

	public UnitGroup(String uuid, String name) {
		this.setUuid(uuid);
		this.setName(name);
	}
}
