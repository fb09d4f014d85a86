/*
 * A single step parameter, which the user fills when it has a hint and the program fills
 * otherwise.
 */
package mp.lib.model;

import java.io.Serializable;

/**
 * A named request parameter. Serializable, because requests store their params in bundles.
 */
public final class Param implements Serializable {
    /**
     * Fixed, so that a param stored in a bundle still reads back after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Not final, because an empty value is filled later from the data map given to Action.execute.
     */
    private String value;
    /**
     * Kept with the param; nothing in this class checks it.
     */
    private final boolean required;
    /**
     * Text the user is asked for the value with; null for a param the program fills.
     */
    private final String hint;

    public Param(String name, String value, boolean required, String hint) {
        this.name = name;
        this.value = value;
        this.required = required;
        this.hint = hint;
    }

    public final String getName() { return name; }
    public final String getValue() { return value; }
    public final void setValue(String value) { this.value = value; }
    public final boolean isRequired() { return required; }
    public final String getHint() { return hint; }
}
