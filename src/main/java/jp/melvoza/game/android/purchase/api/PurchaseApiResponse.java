/*
 * Holds one purchase server answer. The JSON constructor parses it, while the empty constructor
 * with setStatus and setMessage builds one by hand. A part missing from the JSON leaves its field
 * null, except productLists, which stays an empty array. Inside a part that is present, a missing
 * required key makes the constructor throw JSONException, so no object comes back for that answer.
 */
package jp.melvoza.game.android.purchase.api;

import jp.melvoza.game.android.purchase.result.Balance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase server answer: {"status", "message", "code"} and, by API, "productList",
 * "campaignInfo", "accountInfo", "alertAmountInfo", "securityKey" or "inappPurchaseData".
 */
public class PurchaseApiResponse {

    private int status;
    private String message;
    private String code;
    private JSONObject campaignInfo;
    /**
     * Starts as an empty array, so callers can loop over it without a null check when the answer
     * has no productList.
     */
    private ProductList[] productLists = new ProductList[0];
    private Balance accountInfo;
    private AlertAmountInfo alertAmountInfo;
    private String securityKey;
    private String inappPurchaseData;

    public PurchaseApiResponse() {
    }

    public PurchaseApiResponse(JSONObject json) throws JSONException {
        // optInt gives 0 when "status" is missing or cannot be read as a number.
        status = json.optInt("status");
        // With a null fallback, a missing key gives null rather than an empty string.
        message = json.optString("message", null);
        code = json.optString("code", null);
        campaignInfo = json.optJSONObject("campaignInfo");
        JSONArray list = json.optJSONArray("productList");
        if (list != null) {
            // The array has the list's size and product i keeps index i, so two entries give a
            // two-element array in server order.
            productLists = new ProductList[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                // getString and getInt throw when a key is missing, which ends the whole parse.
                productLists[i] = new ProductList(p.getString("productId"), p.getInt("amount"), p.getInt("priceJPY"));
            }
        }
        JSONObject account = json.optJSONObject("accountInfo");
        if (account != null) {
            // Balance gets balance, purchasedBalance, earnedBalance, closed and disabled in that
            // order; any missing key throws.
            accountInfo = new Balance(account.getInt("balance"), account.getInt("purchasedBalance"),
                    account.getInt("earnedBalance"), account.getBoolean("closed"), account.getBoolean("disabled"));
        }
        JSONObject alert = json.optJSONObject("alertAmountInfo");
        if (alert != null) {
            // Both keys are required once alertAmountInfo is present.
            alertAmountInfo = new AlertAmountInfo(alert.getBoolean("alert"), alert.getInt("confirmMonthAmount"));
        }
        securityKey = json.optString("securityKey", null);
        inappPurchaseData = json.optString("inappPurchaseData", null);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public JSONObject getCampaignInfo() {
        return campaignInfo;
    }

    public ProductList[] getProductLists() {
        return productLists;
    }

    public Balance getAccountInfo() {
        return accountInfo;
    }

    public AlertAmountInfo getAlertAmountInfo() {
        return alertAmountInfo;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    /** The Google purchase data (INAPP_PURCHASE_DATA JSON) that a grant answers for consumption. */
    public String getInappPurchaseData() {
        return inappPurchaseData;
    }

    @Override
    public String toString() {
        // Shows only status, code and message, so a logged answer leaves out products, keys and
        // purchase data.
        return "PurchaseApiResponse [status=" + status + ", code=" + code + ", message=" + message + "]";
    }

    /** A product on sale: the coins it grants and its price in yen. */
    public static class ProductList {
        private final String productId;
        private final int amount;
        private final Integer priceJPY;

        ProductList(String productId, int amount, Integer priceJPY) {
            this.productId = productId;
            this.amount = amount;
            this.priceJPY = priceJPY;
        }

        public String getProductId() {
            return productId;
        }

        public int getAmount() {
            return amount;
        }

        public Integer getPriceJPY() {
            return priceJPY;
        }
    }

    /** Whether this purchase takes the month's purchases past the alert line (confirmMonthAmount, yen). */
    public static class AlertAmountInfo {
        private final boolean alert;
        private final int confirmMonthAmount;

        AlertAmountInfo(boolean alert, int confirmMonthAmount) {
            this.alert = alert;
            this.confirmMonthAmount = confirmMonthAmount;
        }

        public boolean isAlert() {
            return alert;
        }

        public int getConfirmMonthAmount() {
            return confirmMonthAmount;
        }
    }
}
