package ee.seldedex.walter.tags;

/**
 * For convenience we define some constant values for coding system.
 * 
 */
public final class CodingSystem {
    /**
     * A utility class has a constructor which is hidden.
     */
    private CodingSystem() {

    }

    /**
     * Unified Code for Units of Measure.
     */
    public static final String UCUM = "UCUM";

    /**
     * Google coding system.
     */
    public static final String GOOGLE = "GOOGLE";

    /**
     * This coding system is reserved for specifying uuid for each term.
     */
    public static final String UUID = "UUID";
}
