/*
 * Named systems of measurement, each holding a display name that is used for lookup.
 */
package ee.seldedex.walter.tags;

public enum UnitsSystem {

	SI ("SI"),
	IMPERIAL ("Imperial"),
	OTHERUNITS ("OtherUnits"),
	OTHER ("Other");
	
	private String name;
    
    
    
    private UnitsSystem(String name)
    {
      this.name=name;
    }
    
    
    public String getName()
    {
      return name;
    }

    /**
     * Matches the display name exactly, case included: "Imperial" gives IMPERIAL, but "IMPERIAL"
     * or null throws IllegalArgumentException carrying the argument.
     */
    public static UnitsSystem fromValue(String newvalue) {
       for (UnitsSystem c: UnitsSystem.values()) {
           if (c.getName().equals(newvalue)) {
               return c;
           }
       }
       throw new IllegalArgumentException(newvalue);
   }

}
