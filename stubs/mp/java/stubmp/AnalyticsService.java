// Stand-in: a plain replacement for the analytics endpoint of mp.SessionUploader (not the real service).
package stubmp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for the analytics endpoint that mp.SessionUploader posts the session backlog to.
 *
 * It answers 200 to a POST of /api/v1/in-app/android.json and records the body, gunzipped when
 * the request says Content-Encoding gzip; any other request gets 404.
 */
public final class AnalyticsService implements HttpHandler {
    private final LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<String>();

    /**
     * @return the oldest upload not taken yet, waiting up to timeoutMs for one; null if none came
     */
    public String takeUpload(long timeoutMs) throws InterruptedException {
        return uploads.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = PaymentService.readAll(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/api/v1/in-app/android.json")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        InputStream in = new ByteArrayInputStream(body);
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        uploads.add(new String(PaymentService.readAll(in), StandardCharsets.UTF_8));
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }
}
