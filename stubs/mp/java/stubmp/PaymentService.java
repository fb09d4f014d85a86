// Stand-in: a plain replacement for the billing service behind the mp payment steps (not the real service).
package stubmp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the billing service that the mp payment steps talk to; it charges nobody.
 *
 * Any path but /status starts a payment: the reply gives a new payment_code and, as the next
 * action, a GET of /status with that code. /status answers status 0 (not paid) unless the test
 * has called markPaid for the service_id and product_name the payment started with; then it
 * answers status 2 (paid). Replies use the JSON that mp.lib.ResponseParser reads.
 */
public final class PaymentService implements HttpHandler {
    /**
     * Where a payment starts: route the host of this URL to the stand-in.
     */
    public static final String PAY_URL = "https://payments.example/pay";

    private final Set<String> paid = new HashSet<String>();
    private final Map<String, String> payments = new HashMap<String, String>();
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

    /**
     * Only a test calls this: payments of the product for the service are paid from now on.
     */
    public synchronized void markPaid(String serviceId, String productName) {
        paid.add(serviceId + "/" + productName);
    }

    /**
     * @return the params of every request received, oldest first
     */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        params.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        String reply;
        synchronized (this) {
            requests.add(params);
            if (ex.getRequestURI().getPath().equals("/status")) {
                String code = params.get("payment_code");
                String key = payments.get(code);
                if (key != null && paid.contains(key)) {
                    reply = "{\"status\":2,\"message_id\":\"m-" + code + "\",\"payment_code\":\"" + code
                            + "\",\"title\":\"Payment\",\"text\":\"Paid\"}";
                } else {
                    reply = "{\"status\":0,\"title\":\"Payment\",\"text\":\"Not paid\"}";
                }
            } else {
                String code = "p" + (payments.size() + 1);
                payments.put(code, params.get("service_id") + "/" + params.get("product_name"));
                reply = "{\"payment_code\":\"" + code + "\",\"title\":\"Payment\",\"text\":\"Waiting for payment\","
                        + "\"next\":{\"url\":\"" + (ex instanceof HttpsExchange ? "https://" : "http://")
                        + ex.getRequestHeaders().getFirst("Host") + "/status\","
                        + "\"method\":\"GET\",\"name\":\"status\",\"params\":{\"payment_code\":\"" + code + "\"}}}";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> params(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
