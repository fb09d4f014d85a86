/*
 * Has no fields of its own; it only serves as a serializable element type.
 */
package mp.lib.model;

import java.io.Serializable;

/**
 * One price point of a {@link Service2}. Serializable, because the service stores its price list
 * in a bundle.
 */
public final class Price implements Serializable {
    private static final long serialVersionUID = 1L;
}
