/*
 * Stand-in for the Play Store's in-app billing service (billing version 3), the device service behind
 * IInAppBillingService, which can't be had here. It answers unpaid: billing v3 is supported, the
 * user owns nothing, SKU details come for the products it lists, and a buy ends as the user
 * cancelling it. Only a test's own call to payNextBuy() makes the next buy hand out a purchase
 * (INAPP_PURCHASE_DATA with an order id, a purchase token and the developer payload given to
 * getBuyIntent, and INAPP_DATA_SIGNATURE); the user then owns it until consumePurchase.
 *
 * Under Robolectric the Play Store is not installed, so a test puts this binder where the platform
 * would bind the Play Store's service:
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *       new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
 *       new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), standIn);
 * The buy intent's screen is played by buyResult(): the Intent that the Play Store's purchase screen
 * returns to the activity that started it (RESULT_OK when RESPONSE_CODE is 0, else RESULT_CANCELED).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

    /**
     * The app's products on Play: SKU, price in yen, title. The purchase server's stand-in
     * (stubs/stubserver/PurchaseStub) sells the same products at the same prices, and one more
     * that is not on Play yet.
     */
    private static final String[][] SKUS = {
            {"coin_100", "120", "コイン100枚"},
            {"coin_500", "600", "コイン500枚"},
            {"coin_5000", "5800", "コイン5000枚"},
    };

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    /** purchase token → {sku, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    /** the buy whose screen is open: {packageName, sku, developerPayload} */
    private String[] pendingBuy;
    private boolean payNextBuy;
    private int orders;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** The user pays for the next buy (a test's own call; without it a buy is cancelled). */
    public synchronized void payNextBuy() {
        payNextBuy = true;
    }

    /** Ends the open buy: the result Intent that the purchase screen hands back. */
    public synchronized Intent buyResult() {
        Intent result = new Intent();
        if (pendingBuy == null) {
            return result.putExtra("RESPONSE_CODE", ERROR);
        }
        if (!payNextBuy) {
            pendingBuy = null;
            return result.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        try {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject()
                    .put("orderId", String.format(Locale.ROOT, "GPA.STANDIN-%04d", ++orders))
                    .put("packageName", pendingBuy[0])
                    .put("productId", pendingBuy[1])
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", pendingBuy[2])
                    .put("purchaseToken", token)
                    .toString();
            String signature = digest(data);
            owned.put(token, new String[]{pendingBuy[1], data, signature});
            pendingBuy = null;
            payNextBuy = false;
            return result.putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (JSONException e) {
            return result.putExtra("RESPONSE_CODE", ERROR);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = product(sku);
            if (product != null) {
                try {
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", "inapp")
                            .put("price", String.format(Locale.JAPAN, "\uffe5%,d", Integer.parseInt(product[1])))
                            .put("price_currency_code", "JPY")
                            .put("title", product[2])
                            .put("description", product[2])
                            .toString());
                } catch (JSONException e) {
                    return response(ERROR);
                }
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (product(sku) == null) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        pendingBuy = new String[]{packageName, sku, developerPayload};
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static String[] product(String sku) {
        for (String[] product : SKUS) {
            if (product[0].equals(sku)) {
                return product;
            }
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /**
     * No Google signing key exists here: the stand-in's signature is the data's SHA-256 digest
     * (Base64), which proves nothing. The purchase server is to verify signatures.
     */
    private static String digest(String data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
