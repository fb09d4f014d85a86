/*
 * Sends one request to the payment service over HttpURLConnection and returns a Response that is
 * never null. send encodes the params, opens the connection and keeps it in a volatile field so
 * that cancel on another thread can disconnect it. It then reads the status and body, records any
 * IOException in the response, and clears the field before disconnecting.
 */
package mp.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import mp.ChannelUtils;
import mp.lib.model.Request;
import mp.lib.model.Response;

/**
 * HTTP transport to the payment service.
 */
public class BaseRequest {
    private final Context context;
    private volatile HttpURLConnection connection;

    protected BaseRequest(Context context) {
        this.context = context;
    }

    /**
     * Sends the request and waits for the reply. GET puts the params in the query; any other
     * method sends them as a form body. Failures, including having no network, come back in
     * Response.error.
     */
    protected Response send(Request r) {
        Response resp = new Response();
        HttpURLConnection c = null;
        try {
            // The no-network case is raised as an IOException so that it follows the same error
            // path as a failed connection.
            if (!ChannelUtils.isNetworkConnected(context)) {
                throw new IOException("No network");
            }
            String form = encode(r.params);
            // A null method means GET; other methods are upper-cased, so "post" is sent as POST.
            String method = r.method == null ? "GET" : r.method.toUpperCase();
            boolean get = "GET".equals(method);
            String url = get && form.length() > 0 ? r.url + (r.url.indexOf('?') < 0 ? "?" : "&") + form : r.url;
            c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published here so that cancel can reach it while the request is
            // blocked in I/O.
            connection = c;
            // The same timeout, in milliseconds, applies to connecting and to each read. With
            // HttpURLConnection, 0 means wait without limit.
            c.setConnectTimeout(r.timeout);
            c.setReadTimeout(r.timeout);
            c.setRequestMethod(method);
            if (!get) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            resp.statusCode = c.getResponseCode();
            // At status 400 and above the body comes from the error stream, which can be null; in
            // that case body is left unset.
            InputStream in = resp.statusCode < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1; ) {
                    buf.write(b, 0, n);
                }
                in.close();
                resp.body = buf.toString("UTF-8");
            }
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach the caller, although the
            // finally block still disconnects.
            resp.error = e;
        } finally {
            // The field is cleared before disconnecting so that a late cancel does not act on a
            // connection that is already closed.
            connection = null;
            if (c != null) {
                c.disconnect();
            }
        }
        return resp;
    }

    private static String encode(Map params) throws IOException {
        StringBuilder sb = new StringBuilder();
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are cast to String and URL-encoded, so {"a": "x y"} gives "a=x+y".
            // The pairs follow the map's iteration order.
            sb.append(URLEncoder.encode((String) e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Aborts a send in progress; it then returns with an error.
     */
    public void cancel() {
        // The connection is copied to a local because send may clear the field at the same moment.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
