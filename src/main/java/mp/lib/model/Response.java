/*
 * A holder whose public fields send fills in directly. statusCode stays 0 unless it is assigned.
 */
package mp.lib.model;

import java.io.IOException;

/**
 * Result of {@link mp.lib.BaseRequest#send}: a transport failure is kept in error instead of being
 * thrown.
 */
public final class Response {
    public int statusCode;
    public IOException error;
    /**
     * The body as UTF-8 text, or null when there is none.
     */
    public String body;
}
