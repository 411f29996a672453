package ee.seldedex.walter.tags;

/**
 * Input types.
 * 
 */
public enum InputType {

    /**
     * Value for Text.
     */
    TEXT("Text"),

    /**
     * Value for Number.
     */
    NUMBER("Number"),

    /**
     * Value for Textarea.
     */
    TEXTAREA("Textarea"),

    /**
     * Value for Select.
     */
    SELECT("Select");

    /**
     * This value is the display text used by fromValue for matching, not the constant's name. For
     * example "Number" gives NUMBER.
     */
    private final String value;

    private InputType(final String newvalue) {
        value = newvalue;
    }

    /**
     * Retrieves the value.
     * 
     * @return value.
     */
    public String value() {
        return value;
    }

    /**
     * Find the value.
     * 
     * @param newvalue
     *            to find by.
     * @return enum matching the value.
     */
    public static InputType fromValue(final String newvalue) {
        for (InputType c : InputType.values()) {
            if (c.value.equals(newvalue)) {
                return c;
            }
        }
        // The match is exact and case sensitive, so "number" throws. A null value also throws,
        // because equals on null returns false.
        throw new IllegalArgumentException(newvalue);
    }

}
