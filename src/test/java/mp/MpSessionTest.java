/*
 * Tests session analytics in ChannelUtils: initSession opens a session, logEvent,
 * logEventWithParams and setSessionField fill it, and flushSessions closes it and hands it on in
 * the background. When there is no network, the upload fails, or the server answers 503, flushed
 * sessions are kept as a gzip-compressed JSON array in session-data.file in the cache directory.
 * Online, the stored sessions and the new one are posted together and the file is removed. Each
 * stored session is an object with fields under i and events under l, each event with its name
 * under e and params under p.
 */
package mp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorderel.app.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import stubmp.AnalyticsService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Session analytics: events and fields go into the session; a flush uploads it, or keeps it as the gzip backlog. */
@RunWith(RobolectricTestRunner.class)
public class MpSessionTest {

    @Rule
    public final TestRule process = AppHost.process();

    private Application app;
    private File backlog;
    private AnalyticsService analytics;

    @Before
    public void routeStandIns() {
        analytics = new AnalyticsService();
        StubServer.start().route("analytics.example", analytics);
        app = RuntimeEnvironment.getApplication();
        backlog = new File(app.getCacheDir(), "session-data.file");
    }

    /** The sessions stored in the backlog file, once it holds the given number. */
    private JSONArray awaitBacklog(int sessions) {
        // A one-element array lets the lambda hand out the last array it read, since a lambda
        // cannot assign a local.
        JSONArray[] stored = {null};
        AppHost.await(sessions + " stored sessions", () -> {
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(backlog))) {
                stored[0] = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // Only an exact count ends the wait: with 2 expected and one session stored, this
                // returns false and polling goes on.
                return stored[0].length() == sessions;
            } catch (Exception e) {
                // A missing file, a gzip stream cut off mid-write or bad JSON all count as not
                // ready yet.
                return false;
            }
        });
        return stored[0];
    }

    @Test
    public void offlineFlushesAddTheirSessionsToTheGzipBacklog() throws Exception {
        // With no active network the flush cannot upload and stores the session instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChannelUtils.initSession(app);
        // The long non-ASCII title checks that multi-byte UTF-8 text survives gzip storage.
        String title = "Grüße aus München: schöne Hörbücher für Kinder. ".repeat(6);
        ChannelUtils.logEventWithParams("Opened", Map.of("title", title));
        ChannelUtils.setSessionField("service id", "svc-a");
        ChannelUtils.flushSessions(app);
        awaitBacklog(1);
        // After a flush, events are dropped until the next session starts.
        ChannelUtils.logEvent("Late");
        ChannelUtils.initSession(app);
        ChannelUtils.logEvent("Second");
        ChannelUtils.flushSessions(app);

        // The second offline flush adds to the stored array rather than replacing it, so the first
        // session stays at index 0.
        JSONArray sessions = awaitBacklog(2);
        JSONObject first = sessions.getJSONObject(0);
        assertEquals("svc-a", first.getJSONObject("i").getString("service id"));
        // The package field comes from the session itself; the test never sets it.
        assertEquals(app.getPackageName(), first.getJSONObject("i").getString("package"));
        JSONArray events = first.getJSONArray("l");
        assertEquals(1, events.length());
        assertEquals("Opened", events.getJSONObject(0).getString("e"));
        // Read back and written again by the second flush, unchanged.
        assertEquals(title, events.getJSONObject(0).getJSONObject("p").getString("title"));
        assertEquals("Second", sessions.getJSONObject(1).getJSONArray("l").getJSONObject(0).getString("e"));
    }

    /** Online, a flush posts the stored backlog with the new session, gzipped, and the backlog file goes. */
    @Test
    public void onlineFlushUploadsTheBacklogAndDeletesIt() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network is kept so the test can go back online after the offline
        // flush.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ChannelUtils.initSession(app);
        ChannelUtils.logEvent("Offline");
        ChannelUtils.flushSessions(app);
        awaitBacklog(1);
        shadowOf(network).setActiveNetworkInfo(online);
        ChannelUtils.initSession(app);
        ChannelUtils.logEventWithParams("Opened", Map.of("book", "b-1"));
        ChannelUtils.flushSessions(app);

        // A null result means no upload arrived within the wait, which the assertion message
        // reports.
        String upload = analytics.takeUpload(20000);
        assertNotNull("no upload reached the analytics stand-in", upload);
        JSONArray sessions = new JSONArray(upload);
        assertEquals(2, sessions.length());
        assertEquals("Offline", sessions.getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("e"));
        JSONObject opened = sessions.getJSONObject(1).getJSONArray("l").getJSONObject(0);
        assertEquals("Opened", opened.getString("e"));
        assertEquals("b-1", opened.getJSONObject("p").getString("book"));
        AppHost.await("the backlog file deleted", () -> !backlog.exists());
    }

    /** Online, an upload that gets no answer keeps the session in the backlog for the next attempt. */
    @Test
    public void onlineFlushThatCannotUploadKeepsTheSession() throws Exception {
        // The route is replaced so every upload attempt ends in an IOException. The network stays
        // at the Robolectric default, so the flush does try to upload.
        StubServer.start().route("analytics.example", exchange -> {
            throw new IOException("connection dropped");
        });
        ChannelUtils.initSession(app);
        ChannelUtils.logEvent("Opened");
        ChannelUtils.flushSessions(app);
        assertEquals("Opened", awaitBacklog(1).getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("e"));
    }

    /** Online, an upload that the analytics service turns away also keeps the session. */
    @Test
    public void onlineFlushThatIsTurnedAwayKeepsTheSession() throws Exception {
        StubServer.start().route("analytics.example", exchange -> {
            // A 503 with length -1 (no body) is a refusal rather than a dropped connection, and it
            // also ends in the backlog.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        ChannelUtils.initSession(app);
        ChannelUtils.logEvent("Turned away");
        ChannelUtils.flushSessions(app);
        assertEquals("Turned away", awaitBacklog(1).getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("e"));
    }
}
