package jp.melvoza.game.android.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Google Play lists it (one entry of getSkuDetails' DETAILS_LIST): its id, type, the
 * price as Play shows it (e.g. "￥120"), title and description.
 */
public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
