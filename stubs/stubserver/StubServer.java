/*
 * Stand-in for the servers the app talks to (game native API, session API, purchase API, sign-in
 * server, push server): one small JDK-only HTTP program that listens on this machine. The app's
 * shipped settings point their base URLs at http://127.0.0.1:18780. Each area registers its own
 * paths (SignInStub, GameApiStub, PurchaseStub, PushStub) and keeps its own state in memory.
 *
 * Start alone: java -cp target/classes stubserver.StubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The port that the shipped settings name. */
    public static final int PORT = 18780;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    /** access token → the asUserId it was issued to (shared by the areas that issue and check tokens) */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private StubServer() {
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        SignInStub.register(s);
        GameApiStub.register(s);
        PurchaseStub.register(s);
        PushStub.register(s);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets all that the areas have stored. */
    public static synchronized void reset() {
        SignInStub.reset();
        GameApiStub.reset();
        PurchaseStub.reset();
        PushStub.reset();
        TOKENS.clear();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server listening on " + BASE_URL);
        Thread.currentThread().join();
    }

    // ---- helpers shared by the areas ----

    /** Issues a new access token for a user (the session area issues them this way, the purchase area checks them). */
    public static String issueToken(String asUserId) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, asUserId);
        return token;
    }

    /** @return the asUserId that token was issued to, or null for a token never issued */
    public static String tokenUser(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    public static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Query string (and, for a form POST, the body) as a map of decoded values. */
    public static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void send(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(json));
    }

    public static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }
}
