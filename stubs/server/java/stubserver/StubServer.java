// Stand-in replacement server for the shop backend, not the real backend. It serves every https
// host name the app uses from this machine: an HttpsServer on 127.0.0.1, a CONNECT proxy that
// tunnels every host to it, and the JVM's https proxy and trust-store settings pointing there;
// a second HttpsServer on 127.0.0.1:443 serves the hosts that build/hosts maps to this machine.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    private static final String PASSWORD = "changeit";
    private static StubServer instance;

    private final Shop shop;
    private final HttpsServer https;
    private final ServerSocket proxy;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final List<String> accessLog = new CopyOnWriteArrayList<>();

    /** Starts the server once per JVM (later calls return the same one) and points https at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in server did not start", e);
            }
        }
        return instance;
    }

    private StubServer() throws Exception {
        File keystore = new File(System.getProperty("stubserver.keystore", "target/stubserver.jks")).getAbsoluteFile();
        if (!keystore.isFile()) {
            throw new IllegalStateException("No keystore at " + keystore + ": run stubs/server/keystore.sh " + keystore);
        }
        shop = new Shop(new Catalogue(Files.readString(
                Path.of(System.getProperty("stubserver.catalogue", "stubs/server/catalogue.json")))));

        KeyStore keys = KeyStore.getInstance(keystore, PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = listen(new InetSocketAddress(loopback, 0), ssl);
        // Clients that read no proxy setting (mp's DefaultHttpClient) reach it by name: build/hosts
        // maps their hosts to this machine, where this listener takes the https port.
        listen(new InetSocketAddress(loopback, 443), ssl);
        proxy = new ServerSocket(0, 50, loopback);
        daemon(this::acceptTunnels).start();

        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        // Also for a JVM whose default SSL context was made before the trust-store setting.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** An HttpsServer on the address that hands every request to dispatch. */
    private HttpsServer listen(InetSocketAddress address, SSLContext ssl) throws IOException {
        HttpsServer server = HttpsServer.create(address, 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
        server.createContext("/", this::dispatch);
        server.start();
        return server;
    }

    /** Lets another stand-in serve its own host names through this server; other hosts go to the shop. */
    public void route(String host, HttpHandler handler) {
        routes.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /** Test-only: a store purchase token that new_rental_android will accept once. */
    public void registerPurchaseToken(String token) {
        shop.registerPurchaseToken(token);
    }

    /** Test-only: one club activation that the account with this email may make. */
    public void registerClubPurchase(String email) {
        shop.registerClubPurchase(email);
    }

    /** Test-only: a gift code that redeem_gift (parameter "gift_code") turns into this book once. */
    public void registerGiftCode(String code, String bookId) {
        shop.registerGiftCode(code, bookId);
    }

    /** The request lines received so far (method, then path and query), as a server's access log keeps them. */
    public List<String> accessLog() {
        return accessLog;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler routed = routes.get(host);
            if (routed != null) {
                routed.handle(exchange);
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseParams(exchange.getRequestURI().getRawQuery(), params);
            parseParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Shop.Reply reply;
            try {
                reply = shop.handle(exchange.getRequestURI().getPath(), params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Shop.Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        }
    }

    /**
     * Form and query parameters; a later value wins. '?' also separates pairs, because some callers
     * append a second query string to a URL that already has one.
     */
    static void parseParams(String encoded, Map<String, String> into) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("[&?]")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- the CONNECT proxy: every tunnel, whatever host it names, ends at the HttpsServer ----

    private void acceptTunnels() {
        while (true) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            if (!readHead(in).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            daemon(() -> pipe(in, server)).start();
            pipe(server.getInputStream(), client);
        } catch (IOException e) {
            // the tunnel ends when either side closes
        }
    }

    /** The request line and headers, read byte by byte so no tunnelled byte is consumed. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) {
                return s;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed by the other direction
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "stubserver");
        thread.setDaemon(true);
        return thread;
    }
}
