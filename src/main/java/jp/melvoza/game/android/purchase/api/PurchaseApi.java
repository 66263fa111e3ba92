/*
 * Maps each purchase operation to a NativeApi endpoint and sends it through OKHttpPurchaseApi.
 * create must run first: it sets up PurchaseUrl for the environment and stores the user agent and
 * the test-product flag in static fields. Until PurchaseUrl reports it is created, the constructor
 * throws UninitializedException. Each operation method calls nativeApi, which builds headers and a
 * JSON body from a PurchaseApiRequest, resolves and checks the endpoint URL, then posts. Failures
 * found before sending are reported to the listener at once on the calling thread, as a
 * one-element array with status API_INTERNAL_ERROR.
 */
package jp.melvoza.game.android.purchase.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.StatusCode;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseApi {

    public static final String TAG = PurchaseApi.class.getSimpleName();

    public static final int MAX_RETRIES = 3;
    private static final String HTTPS_SCHEME = "https://";
    private static final String HTTP_SCHEME = "http://";

    /**
     * Shared by all instances. It stays null until create gets a non-empty user agent, and an
     * empty one keeps the previous value.
     */
    private static String _userAgent;

    enum NativeApi {
        NATIVEAPI_PRODUCT_LIST,
        NATIVEAPI_ACCOUNT_INFO,
        NATIVEAPI_CHECK_PURCHASE_LIMIT,
        NATIVEAPI_SECURITY_KEY,
        NATIVEAPI_GRANT_BILLING_COIN,
        NATIVEAPI_RE_GRANT_BILLING_COIN,
        NATIVEAPI_REGISTER_PURCHASE_DATA,
        NATIVE_API_COIN_ALERT_AMOUNT // Coin残量取得・枚数アラート機能
    }

    /**
     * Refuses to build an instance before create or after destroy, judged by PurchaseUrl's state.
     */
    public PurchaseApi() throws UninitializedException {
        if (!isCreated()) {
            throw new UninitializedException(TAG, "Not Created.");
        }
    }

    /**
     * Starts true; create overwrites it and forces it to false in production.
     */
    private static boolean mUseTestPurchaseProduct = true;

    public static void create(@NonNull final AHGPurchase.Environment environment, @NonNull String userAgent,
            boolean useTestPurchaseProduct) {
        PurchaseUrl.create(environment);

        if (!TextUtils.isEmpty(userAgent)) {
            _userAgent = userAgent;
        }

        // Example: PRODUCTION with useTestPurchaseProduct true stores false, while any other
        // environment stores the argument as given.
        mUseTestPurchaseProduct = isProduction() ? false : useTestPurchaseProduct;
    }

    public static AHGPurchase.Environment environment() {
        return PurchaseUrl.environment();
    }

    public static boolean isProduction() {
        return PurchaseUrl.environment() == AHGPurchase.Environment.PRODUCTION;
    }

    public static boolean isUseTestPurchaseProduct() {
        return mUseTestPurchaseProduct;
    }

    /**
     * Only PurchaseUrl is reset; the user agent and the test-product flag keep their values for
     * the next create.
     */
    public static void destroy() {
        PurchaseUrl.destroy();
    }

    /**
     * An instance method that reads static PurchaseUrl state, so every instance gives the same
     * answer.
     */
    public boolean isCreated() {
        return PurchaseUrl.isCreated();
    }

    public void purchaseLimit(PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        nativeApi(NativeApi.NATIVEAPI_CHECK_PURCHASE_LIMIT, purchaseRequest, callback, false);
    }

    /*
     * NativeAPI探索系
     */
    public void accountInfo(PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        nativeApi(NativeApi.NATIVEAPI_ACCOUNT_INFO, purchaseRequest, callback, false);
    }

    public void productList(PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        nativeApi(NativeApi.NATIVEAPI_PRODUCT_LIST, purchaseRequest, callback, false);
    }

    public void securityKey(PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        nativeApi(NativeApi.NATIVEAPI_SECURITY_KEY, purchaseRequest, callback, false);
    }

    /*
     * NativeAPI購入系
     */
    public void grant(PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        // grant and reGrant pass true, so their reply must be a JSON array. The other operations
        // expect a single object, which then gets wrapped in an array.
        nativeApi(NativeApi.NATIVEAPI_GRANT_BILLING_COIN, purchaseRequest, callback, true);
    }

    /*
     * NativeAPI再付与系
     */
    public void reGrant(PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        nativeApi(NativeApi.NATIVEAPI_RE_GRANT_BILLING_COIN, purchaseRequest, callback, true);
    }
    public void purchaseAlertAmount(PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        nativeApi(NativeApi.NATIVE_API_COIN_ALERT_AMOUNT, purchaseRequest, callback, false);
    }

    /*
     * NativeAPIコール共通処理
     */
    private void nativeApi(NativeApi api,
            PurchaseApiRequest purchaseRequest,
            AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback, boolean isResponseArray) {
        // purchaseRequest and callback must not be null. The header map is built outside the
        // guarded block, and callback is called without a null check.
        Map<String, String> headerMap = createHeaderMap(purchaseRequest);
        JSONObject bodyJSON = null;
        try {
            bodyJSON = createBodyJSON(purchaseRequest);
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException Occurred in createBodyJSON()", e);
            Crashlytics.getInstance().core.logException(e);
            // Reported synchronously on the calling thread, unlike network results, which arrive
            // through the main-thread Handler.
            callback.onInternalFinished(
                    errorPurchaseApiResponse("JSONException Occurred in createBodyJSON():" + e.getMessage()));
            return;

        } catch (Exception e) {
            Logger.e(TAG, "Exception Occurred in createBodyJSON()", e);
            Crashlytics.getInstance().core.logException(e);
            callback.onInternalFinished(errorPurchaseApiResponse("Exception Occurred in createBodyJSON():" + e.getMessage()));
            return;
        }

        String gpapiUrl = PurchaseUrl.apiUrl(api);
        if (TextUtils.isEmpty(gpapiUrl)) {
            callback.onInternalFinished(errorPurchaseApiResponse("PurchaseUrl.apiUrl() is Empty."));
        } else if (gpapiUrl.startsWith(HTTPS_SCHEME) || gpapiUrl.startsWith(HTTP_SCHEME)) {
            OKHttpPurchaseApi.okhttpPOST(_userAgent, PurchaseUrl.apiUrl(api), bodyJSON, headerMap, callback, isResponseArray);
        } else {
            callback.onInternalFinished(errorPurchaseApiResponse(
                    "Scheme of PurchaseUrl.apiUrl() is wrong."));
        }
    }

    private static Map<String, String> createHeaderMap(PurchaseApiRequest purchaseRequest) {
        // LinkedHashMap keeps insertion order, so X-ClientId comes before Authorization. The token
        // is sent exactly as stored, with nothing added.
        Map<String, String> headerMap = new LinkedHashMap<String, String>();
        headerMap.put("X-ClientId", purchaseRequest.getClientId());
        headerMap.put("Authorization", purchaseRequest.getAccessToken());

        return headerMap;
    }

    /**
     * The three account fields are always put, followed by either the purchase list or the single
     * productId. A non-null list, even an empty one, becomes nativeAppBillingCoinDataList, and
     * productId is then left out. org.json's put drops a key whose value is null, so unset fields
     * are missing from the body rather than sent as null.
     */
    private static JSONObject createBodyJSON(PurchaseApiRequest purchaseRequest)
            throws JSONException {
        JSONObject body = new JSONObject();

        body.put("asId", purchaseRequest.getAsId());
        body.put("asUserId", purchaseRequest.getAsUserId());
        body.put("packageName", purchaseRequest.getPackageName());
        if(purchaseRequest.getPurchaseDataList() != null) {
            JSONArray purchaseArray = new JSONArray();
            for (PurchaseApiRequest.PurchaseData data : purchaseRequest.getPurchaseDataList()) {
                JSONObject puchase = new JSONObject();
                puchase.put("productId", data.getProductId());
                puchase.put("inappDataSignature", data.getInappDataSignature());
                puchase.put("inappPurchaseData", data.getInappPurchaseData());
                puchase.put("securityKey", data.getSecurityKey());
                purchaseArray.put(puchase);
            }
            body.put("nativeAppBillingCoinDataList", purchaseArray);
        } else {
            body.put("productId", purchaseRequest.getProductId());
        }

        return body;
    }

    /**
     * Wraps one response with status API_INTERNAL_ERROR and the given message, so callers receive
     * an array even on failure.
     */
    protected static PurchaseApiResponse[] errorPurchaseApiResponse(String message) {
        PurchaseApiResponse resultError = new PurchaseApiResponse();
        resultError.setStatus(StatusCode.API_INTERNAL_ERROR);
        resultError.setMessage(message);
        return new PurchaseApiResponse[]{
                resultError
        };

    }

    /**
     * Builds a one-element array with status, message and code keys. On JSONException it returns
     * null, which parseResponse turns into its own internal error.
     */
    protected static JSONArray createErrorJSONArray(int statusCode, String message, String code) {
        JSONArray resultArray = null;
        try {
            resultArray = new JSONArray();
            JSONObject jsonObjError = new JSONObject();
            jsonObjError.put("status", statusCode);
            jsonObjError.put("message", message);
            /* onFailure時用の詳細なcodeデバッグコード */
            jsonObjError.put("code", code);

            resultArray.put(jsonObjError);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
            resultArray = null;
        }
        return resultArray;
    }
}
