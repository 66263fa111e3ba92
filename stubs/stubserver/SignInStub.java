/*
 * Part of the stand-in server (see StubServer): the sign-in server (authorize, graph me, re-auth status, logout).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

final class SignInStub {

    private SignInStub() {
    }

    static void register(HttpServer server) {
    }

    static void reset() {
    }
}
