/*
 * Part of the stand-in server (see StubServer): the sign-in server (authorize, graph me, re-auth status, logout).
 * A plain stand-in for the login SDK (com.solvoria.android.sdk): one known client (CLIENT_ID of solvoria.properties,
 * redirect URLs as registered there); any login name signs in (form field "user"), gets an id on first use and a
 * session cookie "ticket"; tokens live in memory.
 *
 *   GET /dauth/authorize?client_id&redirect_uri&response_type=token[&user][&login=false][&state]
 *       → 302 redirect_uri#access_token&refresh_token&expires_in&token_type (error=login_required when login=false
 *         and no session), else the login form
 *   GET /graph/me (Authorization: Bearer)          → {"id","name"}, 401 for an unknown or expired token
 *   GET /dauth/reauth?client_id&redirect_uri       → marks the session's user re-authenticated, 302 redirect_uri
 *   GET /dauth/reauth/status (Bearer)              → {"isValid": re-authenticated in the last 10 minutes}
 *   GET /frontend/logout[/<client id>]?callback     → the token and the session end, 302 callback
 * Under maintenance (setMaintenance, for tests) every request gets the maintenance page (200, HTML).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

public final class SignInStub {

    static final long EXPIRES_IN_SECONDS = 3600;
    static final long REAUTH_VALID_MILLIS = 10 * 60 * 1000;

    private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("solvoria");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** login name → user id */
    private static final Map<String, String> userIds = new HashMap<>();
    /** access token → login name and expiry */
    private static final Map<String, Object[]> tokens = new HashMap<>();
    /** session ticket → login name */
    private static final Map<String, String> sessions = new HashMap<>();
    /** login name → time of the last re-auth */
    private static final Map<String, Long> reauthAt = new HashMap<>();
    private static boolean maintenance;

    private SignInStub() {
    }

    static void register(HttpServer server) {
        server.createContext("/dauth/", SignInStub::handle);
        server.createContext("/graph/", SignInStub::handle);
        server.createContext("/frontend/", SignInStub::handle);
    }

    static synchronized void reset() {
        userIds.clear();
        tokens.clear();
        sessions.clear();
        reauthAt.clear();
        maintenance = false;
    }

    public static synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
        synchronized (SignInStub.class) {
            if (maintenance) {
                StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><body>maintenance</body></html>");
            } else if (path.equals("/dauth/authorize")) {
                authorize(ex, p);
            } else if (path.equals("/graph/me")) {
                String login = tokenUser(ex);
                if (login == null) {
                    StubServer.sendJson(ex, 401, Map.of("error", "invalid_token"));
                } else {
                    StubServer.sendJson(ex, 200, Map.of("id", userIds.get(login), "name", login));
                }
            } else if (path.equals("/dauth/reauth")) {
                String login = sessions.get(cookie(ex, "ticket"));
                if (!clientKnown(p) || !setting("REAUTH_REDIRECT_URL").equals(p.get("redirect_uri"))) {
                    StubServer.send(ex, 400, "text/plain", "unknown client or redirect_uri");
                } else if (login == null) {
                    StubServer.send(ex, 401, "text/plain", "login required");
                } else {
                    reauthAt.put(login, System.currentTimeMillis());
                    StubServer.redirect(ex, p.get("redirect_uri"));
                }
            } else if (path.equals("/dauth/reauth/status")) {
                String login = tokenUser(ex);
                Long at = login == null ? null : reauthAt.get(login);
                if (login == null) {
                    StubServer.sendJson(ex, 401, Map.of("error", "invalid_token"));
                } else {
                    boolean valid = at != null && System.currentTimeMillis() - at < REAUTH_VALID_MILLIS;
                    StubServer.sendJson(ex, 200, Map.of("isValid", valid));
                }
            } else if (path.startsWith("/frontend/logout")) {
                tokens.remove(bearer(ex));
                sessions.remove(cookie(ex, "ticket"));
                ex.getResponseHeaders().add("Set-Cookie", "ticket=; Path=/; Max-Age=0");
                String callback = p.get("callback");
                if (callback == null || callback.isEmpty()) {
                    StubServer.send(ex, 200, "text/plain", "logged out");
                } else {
                    StubServer.redirect(ex, callback);
                }
            } else if (path.equals("/frontend/api/native/logout_success")) {
                StubServer.send(ex, 200, "text/plain", "logged out");
            } else {
                StubServer.send(ex, 404, "text/plain", "not found");
            }
        }
    }

    private static void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
        String redirect = p.getOrDefault("redirect_uri", setting("REDIRECT_URL"));
        if (!clientKnown(p) || !setting("REDIRECT_URL").equals(redirect)) {
            StubServer.send(ex, 400, "text/plain", "unknown client or redirect_uri");
            return;
        }
        String state = p.containsKey("state") ? "&state=" + enc(p.get("state")) : "";
        if (!"token".equals(p.get("response_type"))) {
            StubServer.redirect(ex, redirect + "#error=unsupported_response_type" + state);
            return;
        }
        String login = p.get("user");
        if (login != null && !login.isBlank()) {
            String ticket = random();
            sessions.put(ticket, login);
            ex.getResponseHeaders().add("Set-Cookie", "ticket=" + ticket + "; Path=/");
        } else {
            login = sessions.get(cookie(ex, "ticket"));
        }
        if (login == null && "false".equals(p.get("login"))) {
            StubServer.redirect(ex, redirect + "#error=login_required" + state);
        } else if (login == null) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/dauth/authorize\">");
            p.forEach((k, v) -> form.append("<input type=\"hidden\" name=\"").append(html(k))
                    .append("\" value=\"").append(html(v)).append("\">"));
            form.append("<input name=\"user\" placeholder=\"login\"><button>Login</button></form></body></html>");
            StubServer.send(ex, 200, "text/html; charset=utf-8", form.toString());
        } else {
            userIds.computeIfAbsent(login, k -> String.valueOf(100001 + userIds.size()));
            String access = random();
            tokens.put(access, new Object[] {login, System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000});
            StubServer.redirect(ex, redirect + "#access_token=" + access + "&refresh_token=" + random()
                    + "&expires_in=" + EXPIRES_IN_SECONDS + "&token_type=bearer" + state);
        }
    }

    /** The login name of the request's valid bearer token, or null. */
    private static String tokenUser(HttpExchange ex) {
        Object[] token = tokens.get(bearer(ex));
        return token == null || System.currentTimeMillis() >= (Long) token[1] ? null : (String) token[0];
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static String cookie(HttpExchange ex, String name) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String pair : header.split(";")) {
                String[] nv = pair.trim().split("=", 2);
                cookies.put(nv[0], nv.length > 1 ? nv[1] : "");
            }
        }
        return cookies.getOrDefault(name, "");
    }

    private static boolean clientKnown(Map<String, String> p) {
        return setting("CLIENT_ID").equals(p.get("client_id"));
    }

    /** A setting of solvoria.properties, the app's sign-in client (also read by PurchaseStub). */
    static String setting(String key) {
        return SETTINGS.getString(key).trim();
    }

    private static String random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
