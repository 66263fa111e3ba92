/*
 * Part of the stand-in server (see StubServer): the purchase server (productList, accountInfo, purchaseLimit, coinAlertAmount, securityKey, grant, reGrant).
 *
 * Each API is a JSON POST to /purchase/<api> with the headers X-ClientId (the sign-in client id,
 * CLIENT_ID in solvoria.properties) and Authorization (an access token that StubServer.issueToken
 * issued for the body's asUserId); others are refused. Answers carry "status" (an HTTP status) and, on
 * failure, "code" and "message"; grant and reGrant answer a JSON array, one element per purchase.
 * It keeps each user's coins and the yen they spent this month, issues unique security keys, and
 * grants a product's coins once per purchase token.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class PurchaseStub {

    private static final String PREFIX = "/purchase/";
    /** A purchase that takes the month's purchases past this many yen asks the user first. */
    private static final int ALERT_LINE_YEN = 5000;
    /** No purchase may take the month's purchases past this many yen. */
    private static final int MONTHLY_LIMIT_YEN = 10000;
    /**
     * The products on sale: id → {coins, price in yen}. The Play billing stand-in
     * (stubs/com/android/vending/billing/InAppBillingStandIn) lists the same products at the same
     * prices, except coin_10000, which is not on Play yet.
     */
    private static final Map<String, int[]> PRODUCTS = new LinkedHashMap<>();
    static {
        PRODUCTS.put("coin_100", new int[]{100, 120});
        PRODUCTS.put("coin_500", new int[]{500, 600});
        PRODUCTS.put("coin_5000", new int[]{5000, 5800});
        PRODUCTS.put("coin_10000", new int[]{10000, 9800});
    }
    private static final String CLIENT_ID = SignInStub.setting("CLIENT_ID");

    /** asUserId → coins bought */
    private static final Map<String, Integer> coins = new HashMap<>();
    /** asUserId/yyyy-MM → yen spent that month */
    private static final Map<String, Integer> spent = new HashMap<>();
    /** security key → {asUserId, productId} */
    private static final Map<String, String[]> keys = new HashMap<>();
    /** purchase tokens whose coins were granted */
    private static final Set<String> granted = new HashSet<>();

    private PurchaseStub() {
    }

    static void register(HttpServer server) {
        server.createContext(PREFIX, PurchaseStub::handle);
    }

    static synchronized void reset() {
        coins.clear();
        spent.clear();
        keys.clear();
        granted.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String api = ex.getRequestURI().getPath().substring(PREFIX.length());
        String body = StubServer.body(ex);
        Object answer;
        synchronized (PurchaseStub.class) {
            answer = answer(api, ex.getRequestHeaders().getFirst("X-ClientId"),
                    ex.getRequestHeaders().getFirst("Authorization"), body);
        }
        if ((api.equals("grant") || api.equals("reGrant")) && answer instanceof Map) {
            answer = List.of(answer);
        }
        StubServer.sendJson(ex, answer instanceof Map ? (Integer) ((Map<?, ?>) answer).get("status") : 200, answer);
    }

    private static Object answer(String api, String clientId, String token, String text) {
        Map<String, Object> body;
        try {
            body = Json.parseObject(text);
        } catch (RuntimeException e) {
            return error(400, "badRequest", "the body is no JSON object");
        }
        if (!CLIENT_ID.equals(clientId)) {
            return error(400, "auth.invalidClientId", "unknown client");
        }
        String user = StubServer.tokenUser(token);
        if (user == null || !user.equals(body.get("asUserId"))) {
            return error(400, "INVALID_TOKEN", "the access token is not this user's");
        }
        String month = user + "/" + YearMonth.now();
        int spentYen = spent.getOrDefault(month, 0);
        String productId = String.valueOf(body.get("productId"));
        int[] product = PRODUCTS.get(productId);
        Map<String, Object> ok = ok();
        switch (api) {
            case "productList":
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, int[]> e : PRODUCTS.entrySet()) {
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("productId", e.getKey());
                    p.put("amount", e.getValue()[0]);
                    p.put("priceJPY", e.getValue()[1]);
                    list.add(p);
                }
                ok.put("productList", list);
                return ok;
            case "accountInfo":
                int bought = coins.getOrDefault(user, 0);
                Map<String, Object> account = new LinkedHashMap<>();
                account.put("balance", bought);
                account.put("purchasedBalance", bought);
                account.put("earnedBalance", 0);
                account.put("closed", false);
                account.put("disabled", false);
                ok.put("accountInfo", account);
                return ok;
            case "grant":
            case "reGrant":
                return grant(user, month, body.get("nativeAppBillingCoinDataList"));
            case "purchaseLimit":
            case "coinAlertAmount":
            case "securityKey":
                return product == null ? error(404, "productId.search.error", "no product " + productId)
                        : productAnswer(api, user, productId, product[1], spentYen, ok);
            default:
                return error(404, "notFound", "no API " + api);
        }
    }

    private static Map<String, Object> productAnswer(String api, String user, String productId, int priceYen,
            int spentYen, Map<String, Object> ok) {
        if (api.equals("purchaseLimit")) {
            return spentYen + priceYen > MONTHLY_LIMIT_YEN
                    ? error(400, "maxedAmount", "the month's purchase limit is " + MONTHLY_LIMIT_YEN + " yen") : ok;
        } else if (api.equals("coinAlertAmount")) {
            Map<String, Object> alert = new LinkedHashMap<>();
            alert.put("alert", spentYen <= ALERT_LINE_YEN && spentYen + priceYen > ALERT_LINE_YEN);
            alert.put("confirmMonthAmount", ALERT_LINE_YEN);
            ok.put("alertAmountInfo", alert);
        } else {
            String key = UUID.randomUUID().toString();
            keys.put(key, new String[]{user, productId});
            ok.put("securityKey", key);
        }
        return ok;
    }

    /** Grants each purchase's coins once per purchase token and answers its data for consumption. */
    private static List<Object> grant(String user, String month, Object purchases) {
        List<Object> answers = new ArrayList<>();
        for (Object o : purchases instanceof List ? (List<?>) purchases : List.of()) {
            Map<?, ?> item = (Map<?, ?>) o;
            Object data = item.get("inappPurchaseData");
            Map<String, Object> purchase;
            try {
                purchase = Json.parseObject(String.valueOf(data));
            } catch (RuntimeException e) {
                answers.add(error(400, "badRequest", "inappPurchaseData is no purchase"));
                continue;
            }
            String[] key = keys.get(item.get("securityKey"));
            Object productId = purchase.get("productId");
            Object token = purchase.get("purchaseToken");
            Object signature = item.get("inappDataSignature");
            if (key == null || !key[0].equals(user) || !item.get("securityKey").equals(purchase.get("developerPayload"))) {
                answers.add(error(404, "securityKey.search.error", "no security key of this user for the purchase"));
            } else if (!key[1].equals(productId)) {
                answers.add(error(404, "productId.search.error", "the purchase is not the key's product"));
            } else if (token == null || signature == null || String.valueOf(signature).isEmpty()) {
                // no Google key here: the signature is required, not verified
                answers.add(error(400, "badRequest", "purchase token or signature missing"));
            } else {
                if (granted.add(String.valueOf(token))) {
                    int[] product = PRODUCTS.get(key[1]);
                    coins.merge(user, product[0], Integer::sum);
                    spent.merge(month, product[1], Integer::sum);
                }
                Map<String, Object> ok = ok();
                ok.put("inappPurchaseData", data);
                answers.add(ok);
            }
        }
        return answers;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 200);
        return m;
    }

    private static Map<String, Object> error(int status, String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("code", code);
        m.put("message", message);
        return m;
    }
}
