/*
 * Part of the stand-in server (see StubServer): the push server (client registration, user id update, events, tags, device tags).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

final class PushStub {

    private PushStub() {
    }

    static void register(HttpServer server) {
    }

    static void reset() {
    }
}
