package jp.melvoza.game.android.purchase;

import android.support.v4.app.FragmentActivity;

import java.util.List;

import jp.melvoza.game.android.purchase.util.Purchase;

/**
 * The inputs of one IabHelper operation: purchases to consume, the activity that starts the buy
 * intent, the product ids to query or buy, and the developer payload of a buy.
 */
class IabParameter {

    private final List<Purchase> purchaseList;
    private final FragmentActivity activity;
    private final List<String> productIds;
    private final String payload;

    IabParameter() {
        this(null, null, null, null);
    }

    IabParameter(List<Purchase> purchaseList, FragmentActivity activity, List<String> productIds, String payload) {
        this.purchaseList = purchaseList;
        this.activity = activity;
        this.productIds = productIds;
        this.payload = payload;
    }

    List<Purchase> getPurchaseList() {
        return purchaseList;
    }

    FragmentActivity getActivity() {
        return activity;
    }

    List<String> getProductIds() {
        return productIds;
    }

    String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "IabParameter [purchaseList=" + purchaseList + ", activity=" + activity
                + ", productIds=" + productIds + ", payload=" + payload + "]";
    }
}
