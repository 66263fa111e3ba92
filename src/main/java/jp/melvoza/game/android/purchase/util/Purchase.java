/*
 * Parses Play's purchase JSON once in the constructor and keeps the raw JSON and its signature
 * beside the four fields read from it. Malformed JSON throws JSONException. A missing key becomes
 * an empty string, not null.
 */
package jp.melvoza.game.android.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the INAPP_PURCHASE_DATA JSON that Play hands out and its signature.
 */
public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // The raw JSON and signature are kept unchanged, so they can be passed on exactly as Play
        // returned them.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        // Holds the extraData that was given to getBuyIntent for this purchase.
        this.developerPayload = json.optString("developerPayload");
        // An empty token makes IabHelper.consume report IABHELPER_MISSING_TOKEN without calling
        // Play.
        this.token = json.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The purchase token that consumes the purchase. */
    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + originalJson;
    }
}
