/*
 * Part of the stand-in server (see StubServer): the game's native API (restrictions, update check, blacklist) and the session API.
 *
 * Native API (GET, JSON; an unknown package is 404, a missing parameter 400):
 *   /native-api/app/restriction?packageName&version -> {"restrictions":[names]}
 *   /native-api/app/version?packageName&version     -> {"forceUpdate","showUpdateAlert","updateUrl"}:
 *       forced below the required version, optional below the latest one
 *   /native-api/app/blacklist?packageName            -> {"blacklist":[domains]}
 *   /native-api/user/icon?userId                     -> the user's icon (PNG, one colour per user)
 * The app it knows at start: system properties stub.app.package (jp.melvoza.mogg),
 * stub.app.latestVersion and stub.app.requiredVersion (3.0.1), stub.app.restrictions and
 * stub.app.blacklist (comma lists; restrictions apply to every version). Tests change them through
 * setVersions, setRestrictions and setBlackList.
 *
 * Session API: GET /session-api/user/session?gameId with header X-SessionId -> {"accessToken",
 * "asId","asUserId","expireDate"} (expiry in epoch ms); an unknown or expired session is 401. The
 * game site (not rebuilt) opens a session when a user signs in on it: openSession plays that part,
 * with an access token from StubServer.issueToken that the purchase server accepts.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

public final class GameApiStub {

    private static final long SESSION_MILLIS = 3600_000L;

    private static final class App {
        String latestVersion;
        String requiredVersion;
        final Map<String, List<String>> restrictions = new HashMap<>();
        List<String> blackList;
    }

    private static final Map<String, App> APPS = new HashMap<>();
    /** session id -> {accessToken, asId, asUserId, expireDate} */
    private static final Map<String, Map<String, Object>> SESSIONS = new HashMap<>();

    static {
        reset();
    }

    private GameApiStub() {
    }

    static void register(HttpServer server) {
        server.createContext("/native-api/", ex -> handle(ex, true));
        server.createContext("/session-api/", ex -> handle(ex, false));
    }

    static synchronized void reset() {
        APPS.clear();
        App app = app(System.getProperty("stub.app.package", "jp.melvoza.mogg"));
        app.latestVersion = System.getProperty("stub.app.latestVersion", "3.0.1");
        app.requiredVersion = System.getProperty("stub.app.requiredVersion", "3.0.1");
        app.restrictions.put("*", list(System.getProperty("stub.app.restrictions", "")));
        app.blackList = list(System.getProperty("stub.app.blacklist", ""));
        SESSIONS.clear();
    }

    private static List<String> list(String commaList) {
        List<String> list = new ArrayList<>();
        for (String s : commaList.split(",")) {
            if (!s.isBlank()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    private static App app(String packageName) {
        return APPS.computeIfAbsent(packageName, k -> {
            App app = new App();
            app.latestVersion = "0";
            app.requiredVersion = "0";
            app.blackList = new ArrayList<>();
            return app;
        });
    }

    // ---- for tests ----

    public static synchronized void setVersions(String packageName, String latestVersion, String requiredVersion) {
        App app = app(packageName);
        app.latestVersion = latestVersion;
        app.requiredVersion = requiredVersion;
    }

    public static synchronized void setRestrictions(String packageName, String versionName, String... names) {
        app(packageName).restrictions.put(versionName, Arrays.asList(names));
    }

    public static synchronized void setBlackList(String packageName, String... domains) {
        app(packageName).blackList = Arrays.asList(domains);
    }

    /**
     * What the game site does when a user signs in on it: opens a session for the sign-in server's
     * user id (a number, as graph/me gives it, used as asUserId) with a new access token from
     * StubServer.issueToken. Returns the session id (the value of the game's session cookie).
     */
    public static synchronized String openSession(String userId) {
        long asUserId = Long.parseLong(userId);
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("accessToken", StubServer.issueToken(userId));
        session.put("asId", "AS" + asUserId);
        session.put("asUserId", asUserId);
        session.put("expireDate", System.currentTimeMillis() + SESSION_MILLIS);
        String sessionId = UUID.randomUUID().toString();
        SESSIONS.put(sessionId, session);
        return sessionId;
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex, boolean nativeApi) throws IOException {
        Map<String, String> q = StubServer.params(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        synchronized (GameApiStub.class) {
            if (!nativeApi) {
                session(ex, q);
            } else if (path.equals("/native-api/user/icon")) {
                icon(ex, q.get("userId"));
            } else {
                String packageName = q.get("packageName");
                App app = packageName == null ? null : APPS.get(packageName);
                if (packageName == null) {
                    error(ex, 400, "packageName is required");
                } else if (app == null) {
                    error(ex, 404, "unknown app " + packageName);
                } else if (path.equals("/native-api/app/blacklist")) {
                    StubServer.sendJson(ex, 200, Map.of("blacklist", app.blackList));
                } else if (path.equals("/native-api/app/restriction") || path.equals("/native-api/app/version")) {
                    appAnswer(ex, app, packageName, q.get("version"), path.endsWith("restriction"));
                } else {
                    error(ex, 404, "no such API");
                }
            }
        }
    }

    private static void appAnswer(HttpExchange ex, App app, String packageName, String version, boolean restriction)
            throws IOException {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            error(ex, 400, "a version like 3.0.1 is required");
        } else if (restriction) {
            List<String> names = new ArrayList<>(app.restrictions.getOrDefault("*", List.of()));
            names.addAll(app.restrictions.getOrDefault(version, List.of()));
            StubServer.sendJson(ex, 200, Map.of("restrictions", names));
        } else {
            boolean force = compare(version, app.requiredVersion) < 0;
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("forceUpdate", force);
            answer.put("showUpdateAlert", !force && compare(version, app.latestVersion) < 0);
            answer.put("updateUrl", "market://details?id=" + packageName);
            StubServer.sendJson(ex, 200, answer);
        }
    }

    /** Compares dotted version numbers part by part (3.0.10 is above 3.0.9). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static void session(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> session = SESSIONS.get(ex.getRequestHeaders().getFirst("X-SessionId"));
        if (!ex.getRequestURI().getPath().equals("/session-api/user/session")) {
            error(ex, 404, "no such API");
        } else if (q.get("gameId") == null || q.get("gameId").isEmpty()) {
            error(ex, 400, "gameId is required");
        } else if (session == null || (Long) session.get("expireDate") < System.currentTimeMillis()) {
            error(ex, 401, "no such session");
        } else {
            StubServer.sendJson(ex, 200, session);
        }
    }

    private static void icon(HttpExchange ex, String userId) throws IOException {
        if (userId == null || userId.isEmpty()) {
            error(ex, 404, "no user");
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = userId.hashCode() & 0x7f7f7f;
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (var out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        StubServer.sendJson(ex, status, Map.of("error", message));
    }
}
