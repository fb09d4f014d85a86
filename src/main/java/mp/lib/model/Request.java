/*
 * An immutable description of one HTTP call, built once and handed to send. Callers read the
 * public final fields directly.
 */
package mp.lib.model;

import java.util.Map;

/**
 * What {@link mp.lib.BaseRequest#send} sends: the params go in the query for GET and as a form
 * body for any other method.
 */
public final class Request {
    /**
     * Used as given; a GET adds the params to it as the query.
     */
    public final String url;
    public final Map params;
    /**
     * Connect and read timeout in milliseconds.
     */
    public final int timeout;
    public final String method;

    /**
     * The third and the fifth argument are 1 at the only call, and nothing shows what they
     * mean, so they are not kept.
     */
    public Request(String url, Map params, int unused1, int timeout, int unused2, String method) {
        this.url = url;
        this.params = params;
        this.timeout = timeout;
        this.method = method;
    }
}
