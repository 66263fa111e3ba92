/*
 * Builds purchase server URLs from static state. create() looks up the base URL for an environment
 * in the bundle, using the enum constant's name as the key, and apiUrl() appends each API's path.
 * Every method is synchronized on the class, so the environment and the base URL change together.
 * Before create, after destroy or after create(null), apiUrl returns null.
 */
package jp.melvoza.game.android.purchase.api;

import java.util.ResourceBundle;

import jp.melvoza.game.android.purchase.AHGPurchase;

/**
 * The purchase server's URLs: the base URL of each AHGPurchase.Environment (settings bundle
 * "purchase") followed by each API's path.
 */
class PurchaseUrl {

    private static AHGPurchase.Environment sEnvironment;
    private static String sBaseUrl;

    private PurchaseUrl() {
    }

    static synchronized void create(AHGPurchase.Environment environment) {
        // If the key is missing, getString throws MissingResourceException before either field is
        // assigned, so the old state stays.
        sBaseUrl = environment == null ? null : ResourceBundle.getBundle("purchase").getString(environment.name());
        sEnvironment = environment;
    }

    static synchronized void destroy() {
        sEnvironment = null;
        sBaseUrl = null;
    }

    static synchronized boolean isCreated() {
        return sEnvironment != null;
    }

    /** @return the environment, or null before create and after destroy */
    static synchronized AHGPurchase.Environment environment() {
        return sEnvironment;
    }

    static synchronized String apiUrl(PurchaseApi.NativeApi api) {
        if (sBaseUrl == null) {
            return null;
        }
        switch (api) {
            case NATIVEAPI_PRODUCT_LIST:
                return sBaseUrl + "productList";
            case NATIVEAPI_ACCOUNT_INFO:
                return sBaseUrl + "accountInfo";
            case NATIVEAPI_CHECK_PURCHASE_LIMIT:
                return sBaseUrl + "purchaseLimit";
            case NATIVEAPI_SECURITY_KEY:
                return sBaseUrl + "securityKey";
            case NATIVEAPI_GRANT_BILLING_COIN:
                return sBaseUrl + "grant";
            case NATIVEAPI_RE_GRANT_BILLING_COIN:
                return sBaseUrl + "reGrant";
            case NATIVE_API_COIN_ALERT_AMOUNT:
                return sBaseUrl + "coinAlertAmount";
            default:
                // Every NativeApi constant not listed above maps to registerPurchaseData.
                return sBaseUrl + "registerPurchaseData";
        }
    }
}
