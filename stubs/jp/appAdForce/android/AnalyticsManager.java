/*
 * Stand-in for the Fox SDK's AnalyticsManager (jp.appAdForce.android), which no registry serves:
 * session starts and events go to the AdManager stand-in's log. Only what the app calls.
 */
package jp.appAdForce.android;

import android.content.Context;

public class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void sendStartSession(Context context) {
        AdManager.record("startSession", context.getPackageName());
    }

    public static void sendEvent(Context context, String category, String action, String label, String orderId,
            String sku, String itemName, double price, int quantity, String currency) {
        AdManager.record("event", String.join(",", category, action, label, orderId, sku, itemName)
                + "," + price + "," + quantity + "," + currency);
    }
}
