/*
 * A checked exception that carries a numeric code next to its message, so callers can branch on
 * getCode.
 */
package mp.lib;

/**
 * A payment step or a service description failed. Codes in use: 8 for a failed exchange with the
 * payment service, -4 for an invalid service description.
 */
public class ServiceException extends Exception {
    /**
     * The message is kept by Exception.
     */
    private final int code;

    /**
     * Every caller passes true as the first argument, and nothing shows what it means, so it is
     * not kept.
     */
    public ServiceException(boolean unused, int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() { return code; }
}
