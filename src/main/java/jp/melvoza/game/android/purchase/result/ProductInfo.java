package jp.melvoza.game.android.purchase.result;

import org.json.JSONObject;

/**
 * The result of AHGPurchase.getProductList: the products on sale and the server's campaign
 * information (null when no campaign runs).
 */
public class ProductInfo {

    private Product[] products;
    private JSONObject campaignInfo;

    public Product[] getProducts() {
        return products;
    }

    public void setProducts(Product[] products) {
        this.products = products;
    }

    public JSONObject getCampaignInfo() {
        return campaignInfo;
    }

    public void setCampaignInfo(JSONObject campaignInfo) {
        this.campaignInfo = campaignInfo;
    }
}
