/*
 * Part of the stand-in server (see StubServer): the game's native API (restrictions, update check, blacklist) and the session API.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

final class GameApiStub {

    private GameApiStub() {
    }

    static void register(HttpServer server) {
    }

    static void reset() {
    }
}
