/*
 * Collects the integer and string codes that the purchase layer uses for results. The int groups
 * are standard HTTP statuses, out-of-range codes for failures that have no server status,
 * five-digit API result codes, and SDK-side codes from 90000 up. The String constants are error
 * code texts plus one message text. In the shown code, locally built failures carry
 * API_INTERNAL_ERROR, and a response element that is not a JSON object gets HTTP_OTHER_ERROR.
 */
package jp.melvoza.game.android.purchase;

/**
 * Holds only static constants, so it is read by class name and needs no instance.
 */
public class StatusCode {

    /**
     * These values equal the standard HTTP statuses, so they can be compared directly with a
     * response's status code.
     */
    public static final int HTTP_STATUS_SUCCESS = 200;
    public static final int HTTP_BAD_REQUEST_ERROR = 400;
    public static final int HTTP_UNAUTHORIZED_ERROR = 401;
    public static final int HTTP_FORBIDDEN_ERROR = 403;
    public static final int HTTP_NOT_FOUND_ERROR = 404;
    public static final int HTTP_CONFLICT_ERROR = 409;
    public static final int HTTP_LOCKED_ERROR = 423;
    public static final int HTTP_INTERNAL_ERROR = 500;
    public static final int HTTP_MAINTENANCE_ERROR = 503;

    // HTTPエラーの独自コード
    public static final int HTTP_NETWORK_TIMEOUT_ERROR = 900;
    /**
     * 900 and 901 here and 999 below lie outside the 100 to 599 range of real HTTP statuses, so
     * they cannot be mistaken for a status the server sent. OKHttpPurchaseApi.parseResponse gives
     * 999 to an array element that is not a JSON object.
     */
    public static final int HTTP_NETWORK_ACCESS_ERROR = 901;
    public static final int HTTP_OTHER_ERROR = 999;

    /**
     * The String codes are texts, not numbers, so comparing with them needs equals(). That
     * comparison is case-sensitive, so the dotted and camel-case spellings must match exactly.
     */
    public static final String HTTP_NOT_FOUND_PRODUCT_LIST_SEARCH_ERROR_CODE = "productList.search.error";
    public static final String HTTP_NOT_FOUND_SECURITY_KEY_SEARCH_ERROR_CODE = "securityKey.search.error";
    public static final String HTTP_NOT_FOUND_PRODUCT_ID_SEARCH_ERROR_CODE = "productId.search.error";
    public static final String HTTP_NOT_FOUND_PACKAGE_SEARCH_ERROR_CODE = "packageName.search.error";
    public static final String HTTP_NOT_FOUND_PURCHASE_INFO_ERROR_CODE = "dataNotfound";
    public static final String HTTP_CONFLICT_COIN_GRANT_ERROR_CODE = "coin.grant.error";
    public static final String HTTP_FORBIDDEN_ACCOUNT_STATUS_ERROR_CODE = "account.status.error";
    public static final String HTTP_BAD_REQUEST_GET_ACCOUNT_ERROR_CODE = "invalidToken";
    public static final String HTTP_BAD_REQUEST_INVALID_CLIENTID_ERROR_CODE = "auth.invalidClientId";
    public static final String HTTP_NOT_FOUND_SECURITY_KEY_GET_ERROR_CODE = "securityKey.get.error";
    public static final String HTTP_OTHER_TIMEOUT_ERROR_CODE = "server.timeout.error";
    public static final String HTTP_OTHER_NETWORK_ERROR_CODE = "network.access.error";

    public static final String HTTP_BAD_REQUEST_PURCHASE_LIMITED_ERROR_CODE = "maxedAmount";

    /**
     * INVALID_TOKEN differs from invalidToken above only in case and separator, and equals()
     * treats the two as different codes.
     */
    public static final String HTTP_BAD_REQUEST_INVALID_TOKEN_ERROR_CODE = "INVALID_TOKEN";

    // api レスポンス用のエラーコード
    public static final int API_UNAUTHORIZED_ERROR = 40100;//認証エラー
    /**
     * Each API code starts with the three digits of the HTTP status it belongs to and adds two
     * digits for the case. For example, 42300 goes with 423, and 42301 is a second case under it.
     */
    public static final int API_LOCKED_ERROR = 42300;//アカウントロックエラー
    public static final int API_FORBIDDEN_ACCOUNT_STATUS_ERROR = 40300;//ステータスエラー
    /**
     * Under 404, 40400 (declared below) is the general case and 40401 to 40405 are the specific
     * ones. The same split holds for 409, where 40900 is general and 40901 to 40903 are specific.
     */
    public static final int API_NOT_FOUND_PRODUCTLIST_ERROR = 40401;//商品一覧未取得
    public static final int API_NOT_FOUND_SECURITYKEY_ERROR = 40402;//セキュリティキーを取得できない
    public static final int API_NOT_FOUND_PRODUCTID_ERROR = 40403;//商品情報のあるproductIdを取得できない
    public static final int API_NOT_FOUND_PACKAGE_ERROR = 40404;//対応するパッケージ名がない
    public static final int API_NOT_FOUND_PURCHASE_INFO_ERROR = 40405;//購入情報が存在しない
    public static final int API_CONFLICT_COIN_GRANT_ERROR = 40902;//コイン付与エラー
    public static final int API_CONFLICT_PURCHASE_LIMITED_ERROR = 40901;//購入上限枚数の超過
    public static final int API_CONFLICT_OTHER_ERROR = 40900;//その他の競合エラー
    public static final int API_UNCONSUMED_ERROR = 40903;//未消費の購入商品が存在する
    public static final int API_GOOGLE_ACCOUNT_ERROR = 42301;//Googleアカウント連携エラー
    public static final int API_NOT_FOUND_OTHER_ERROR = 40400;//その他のリソースなし
    public static final int API_BAD_ARGUMENT_OTHER_ERROR = 40000;//その他のPOSTパラメータ不正
    /**
     * 50000 is the status carried by every failure built in PurchaseApi.errorPurchaseApiResponse
     * and by OKHttpPurchaseApi's onFailure path.
     */
    public static final int API_INTERNAL_ERROR = 50000;//内部エラー全般
    public static final int API_INTERNAL_HTTP_ERROR = 50001;//内部エラー(HTTP通信)
    public static final int API_MAINTENANCE_HTTP_ERROR = 50300;//サーバーメンテナンス(HTTP通信)

    //以下、SDK内部エラー
    public static final int API_OTHER_ERROR = 90000;//内部エラー(原因不明)
    /**
     * No HTTP status reaches 90000, so the SDK-side codes from here on never overlap the
     * server-derived ones above.
     */
    public static final int API_UNINITIALIZED_ERROR = 90001;//SDK未初期化
    public static final int API_IN_PROGRESS_ERROR = 90002;//処理中
    public static final int API_GOOGLE_STATE_ERROR = 90003;//Googleの状態エラー
    public static final int API_GOOGLE_RESULT_ERROR = 90004;//Googleのレスポンスエラー
    public static final int API_GOOGLE_UNSUPPORTED_ERROR = 90005;//Google Play未対応デバイス

    public static final int ACTIVITY_IS_NOT_STARTED_ERROR = 91000;//Activityが起動していない
    public static final int ACTIVITY_IS_NULL = 91001;//引数のActivityがNULL

    // Google Play(IABHelper)
    public static final String IAB_RESULT_UNSUPPORTTED_MESSAGE = "Error checking for billing v3 support.";

}
