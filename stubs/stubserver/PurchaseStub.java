/*
 * Part of the stand-in server (see StubServer): the purchase server (productList, accountInfo, purchaseLimit, coinAlertAmount, securityKey, grant, reGrant).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

final class PurchaseStub {

    private PurchaseStub() {
    }

    static void register(HttpServer server) {
    }

    static void reset() {
    }
}
