/*
 * Part of the stand-in server (see StubServer): the push server (client registration, user id update, events, tags, device tags).
 *
 * JSON bodies carrying "gameCode"; each call signs in with HTTP Basic gameKey:gameSecret of that
 * game (else 401). The game it knows: system properties stub.gpnoti.gameCode (mogg),
 * stub.gpnoti.gameKey (mogg-push-key), stub.gpnoti.gameSecret (mogg-push-secret).
 *   POST /gpnoti/clients            {registrationId, userId, environment} -> the stored client
 *                                   {registrationId, userId, environment, gameCode, gameKey}
 *   PUT  /gpnoti/clients/{regId}    {userId} -> the updated client (404 if not registered)
 *   POST /gpnoti/events             {userId, name, value}
 *   POST /gpnoti/tags               {userId, name, value}
 *   POST /gpnoti/device_tags        {registrationId, device, os, language, timeZone, version, build}
 *                                   (404 if not registered)
 * A missing registrationId, userId or name is 400. Tests read what was stored through clients(),
 * registrations(), events(), tags() and deviceTags().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PushStub {

    /** gameCode/registrationId -> client */
    private static final Map<String, Map<String, Object>> CLIENTS = new LinkedHashMap<>();
    private static final List<Map<String, Object>> EVENTS = new ArrayList<>();
    private static final List<Map<String, Object>> TAGS = new ArrayList<>();
    private static final List<Map<String, Object>> DEVICE_TAGS = new ArrayList<>();
    private static int registrations;

    private PushStub() {
    }

    static void register(HttpServer server) {
        server.createContext("/gpnoti/", PushStub::handle);
    }

    static synchronized void reset() {
        CLIENTS.clear();
        EVENTS.clear();
        TAGS.clear();
        DEVICE_TAGS.clear();
        registrations = 0;
    }

    // ---- for tests ----

    /** Registered clients by registration id. */
    public static synchronized Map<String, Map<String, Object>> clients() {
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        CLIENTS.values().forEach(c -> byId.put((String) c.get("registrationId"), new LinkedHashMap<>(c)));
        return byId;
    }

    /** How many device registrations (POST clients) were accepted. */
    public static synchronized int registrations() {
        return registrations;
    }

    public static synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(EVENTS);
    }

    public static synchronized List<Map<String, Object>> tags() {
        return new ArrayList<>(TAGS);
    }

    public static synchronized List<Map<String, Object>> deviceTags() {
        return new ArrayList<>(DEVICE_TAGS);
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, Object> in;
        try {
            in = Json.parseObject(StubServer.body(ex));
        } catch (RuntimeException e) {
            StubServer.sendJson(ex, 400, Map.of("error", "a JSON object is required"));
            return;
        }
        String gameCode = String.valueOf(in.get("gameCode"));
        String gameKey = System.getProperty("stub.gpnoti.gameKey", "mogg-push-key");
        String secret = System.getProperty("stub.gpnoti.gameSecret", "mogg-push-secret");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (gameKey + ":" + secret).getBytes(StandardCharsets.UTF_8));
        if (!gameCode.equals(System.getProperty("stub.gpnoti.gameCode", "mogg"))
                || !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            StubServer.sendJson(ex, 401, Map.of("error", "unknown game or wrong key"));
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/gpnoti/".length());
        String method = ex.getRequestMethod();
        synchronized (PushStub.class) {
            Object answer = answer(method, path, in, gameCode, gameKey);
            if (answer instanceof Integer) {
                StubServer.sendJson(ex, (Integer) answer, Map.of("error", method + " " + path + " refused"));
            } else {
                StubServer.sendJson(ex, 200, answer);
            }
        }
    }

    /** The answer, or the error status as an Integer. */
    private static Object answer(String method, String path, Map<String, Object> in, String gameCode, String gameKey) {
        if (method.equals("POST") && path.equals("clients")) {
            if (blank(in.get("registrationId"))) {
                return 400;
            }
            Map<String, Object> client = new LinkedHashMap<>();
            client.put("registrationId", in.get("registrationId"));
            client.put("userId", in.get("userId"));
            client.put("environment", in.get("environment"));
            client.put("gameCode", gameCode);
            client.put("gameKey", gameKey);
            CLIENTS.put(gameCode + "/" + in.get("registrationId"), client);
            registrations++;
            return client;
        }
        if (method.equals("PUT") && path.startsWith("clients/")) {
            Map<String, Object> client = CLIENTS.get(gameCode + "/" + path.substring("clients/".length()));
            if (client == null || blank(in.get("userId"))) {
                return client == null ? 404 : 400;
            }
            client.put("userId", in.get("userId"));
            return client;
        }
        if (method.equals("POST") && (path.equals("events") || path.equals("tags"))) {
            if (blank(in.get("userId")) || blank(in.get("name"))) {
                return 400;
            }
            (path.equals("events") ? EVENTS : TAGS).add(in);
            return in;
        }
        if (method.equals("POST") && path.equals("device_tags")) {
            if (!CLIENTS.containsKey(gameCode + "/" + in.get("registrationId"))) {
                return 404;
            }
            DEVICE_TAGS.add(in);
            return in;
        }
        return 404;
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().isBlank();
    }
}
