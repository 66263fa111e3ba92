/*
 * Maps a purchase server answer to a status, a developer message and a text for the user.
 * getExceptionModelFromApiResponse starts from API_INTERNAL_ERROR and the generic retry text, then
 * refines both by the answer's status. For bad request, not found and conflict answers it also
 * looks at the code, and notFoundStatus sorts the not-found codes. The user text is built from the
 * chosen pattern with a "status:code" tag, unless silently is set.
 */
package jp.melvoza.game.android.purchase.exception;

import jp.melvoza.game.android.purchase.StatusCode;
import jp.melvoza.game.android.purchase.api.PurchaseApiResponse;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;

/**
 * Turns a failed purchase server answer into the library's status (StatusCode.API_*) and the
 * message shown to the user. The server answers an HTTP status in "status" and names the cause
 * in "code"; transport failures arrive as API_INTERNAL_ERROR.
 */
public class AHGPurchaseExceptionModel {

    private final int status;
    private final String message;
    private final String outputMessage;

    private AHGPurchaseExceptionModel(int status, String message, String outputMessage) {
        this.status = status;
        this.message = message;
        this.outputMessage = outputMessage;
    }

    public static AHGPurchaseExceptionModel getExceptionModelFromApiResponse(String tag, PurchaseApiResponse response, String message) {
        return getExceptionModelFromApiResponse(tag, response, message, false);
    }

    /**
     * @param message the developer message, or null for one describing the response
     * @param silently true: no text for the user
     */
    public static AHGPurchaseExceptionModel getExceptionModelFromApiResponse(String tag, PurchaseApiResponse response,
            String message, boolean silently) {
        // These defaults stand when response is null: an internal error, the retry text and a
        // detail naming the null response.
        int status = StatusCode.API_INTERNAL_ERROR;
        String code = null;
        String pattern = RString.errorOtherRetry();
        String detail = "Response is null.";
        if (response != null) {
            code = response.getCode();
            detail = "status=" + response.getStatus() + ", code=" + code + ", message=" + response.getMessage();
            // The switch uses the server's status field. An unmatched status falls to default,
            // which never changes the pattern, so the retry text stays.
            switch (response.getStatus()) {
                case StatusCode.HTTP_BAD_REQUEST_ERROR:
                    // The purchase-limit code is checked first. The account, token and client id
                    // codes all count as unauthorized, and any other code, null included, is a bad
                    // argument with the inquiry text.
                    if (StatusCode.HTTP_BAD_REQUEST_PURCHASE_LIMITED_ERROR_CODE.equals(code)) {
                        status = StatusCode.API_CONFLICT_PURCHASE_LIMITED_ERROR;
                        pattern = RString.errorCheckPurchaseLimit();
                    } else if (StatusCode.HTTP_BAD_REQUEST_GET_ACCOUNT_ERROR_CODE.equals(code)
                            || StatusCode.HTTP_BAD_REQUEST_INVALID_TOKEN_ERROR_CODE.equals(code)
                            || StatusCode.HTTP_BAD_REQUEST_INVALID_CLIENTID_ERROR_CODE.equals(code)) {
                        status = StatusCode.API_UNAUTHORIZED_ERROR;
                        pattern = RString.errorUnauthorized();
                    } else {
                        status = StatusCode.API_BAD_ARGUMENT_OTHER_ERROR;
                        pattern = RString.errorOtherInquiry();
                    }
                    break;
                case StatusCode.HTTP_UNAUTHORIZED_ERROR:
                    status = StatusCode.API_UNAUTHORIZED_ERROR;
                    pattern = RString.errorUnauthorized();
                    break;
                case StatusCode.HTTP_FORBIDDEN_ERROR:
                    status = StatusCode.API_FORBIDDEN_ACCOUNT_STATUS_ERROR;
                    pattern = RString.errorForbiddenAccount();
                    break;
                case StatusCode.HTTP_NOT_FOUND_ERROR:
                    // The status depends on the code, but every not-found answer shows the same
                    // inquiry text.
                    status = notFoundStatus(code);
                    pattern = RString.errorOtherInquiry();
                    break;
                case StatusCode.HTTP_CONFLICT_ERROR:
                    // Only the coin grant code gets its own status; every conflict shows the grant
                    // error text.
                    status = StatusCode.HTTP_CONFLICT_COIN_GRANT_ERROR_CODE.equals(code)
                            ? StatusCode.API_CONFLICT_COIN_GRANT_ERROR : StatusCode.API_CONFLICT_OTHER_ERROR;
                    pattern = RString.errorGrant();
                    break;
                case StatusCode.HTTP_LOCKED_ERROR:
                    status = StatusCode.API_LOCKED_ERROR;
                    pattern = RString.errorPurchaseAccount();
                    break;
                case StatusCode.HTTP_MAINTENANCE_ERROR:
                    status = StatusCode.API_MAINTENANCE_HTTP_ERROR;
                    pattern = RString.errorMaintenance();
                    break;
                // Here status keeps its API_INTERNAL_ERROR default, and only the text changes to
                // the network retry one.
                case StatusCode.API_INTERNAL_ERROR:
                    // the request did not reach the server, or its answer could not be read
                    pattern = RString.errorNetworkRetry();
                    break;
                default:
                    // A status from 500 to 599 not matched above becomes API_INTERNAL_HTTP_ERROR.
                    // Any other unmatched value passes through unchanged, so 418 stays 418.
                    status = response.getStatus() >= 500 && response.getStatus() < 600
                            ? StatusCode.API_INTERNAL_HTTP_ERROR : response.getStatus();
            }
        }
        // The tag is the final status plus ":code" when a code exists. Status S with code C gives
        // "S:C", and with no code just "S".
        String output = silently ? null
                : HandleErrorMessage.messageFormat(tag, pattern, status + (code == null ? "" : ":" + code));
        // A caller's message replaces the built detail. With null, the detail text is used: the
        // status, code and message of the answer, or "Response is null.".
        return new AHGPurchaseExceptionModel(status, message != null ? message : detail, output);
    }

    /**
     * Each known code is compared in turn, and null or an unknown code falls through to
     * API_NOT_FOUND_OTHER_ERROR. The two security key codes share one status.
     */
    private static int notFoundStatus(String code) {
        if (StatusCode.HTTP_NOT_FOUND_PRODUCT_LIST_SEARCH_ERROR_CODE.equals(code)) {
            return StatusCode.API_NOT_FOUND_PRODUCTLIST_ERROR;
        } else if (StatusCode.HTTP_NOT_FOUND_SECURITY_KEY_SEARCH_ERROR_CODE.equals(code)
                || StatusCode.HTTP_NOT_FOUND_SECURITY_KEY_GET_ERROR_CODE.equals(code)) {
            return StatusCode.API_NOT_FOUND_SECURITYKEY_ERROR;
        } else if (StatusCode.HTTP_NOT_FOUND_PRODUCT_ID_SEARCH_ERROR_CODE.equals(code)) {
            return StatusCode.API_NOT_FOUND_PRODUCTID_ERROR;
        } else if (StatusCode.HTTP_NOT_FOUND_PACKAGE_SEARCH_ERROR_CODE.equals(code)) {
            return StatusCode.API_NOT_FOUND_PACKAGE_ERROR;
        } else if (StatusCode.HTTP_NOT_FOUND_PURCHASE_INFO_ERROR_CODE.equals(code)) {
            return StatusCode.API_NOT_FOUND_PURCHASE_INFO_ERROR;
        }
        return StatusCode.API_NOT_FOUND_OTHER_ERROR;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getOutputMessage() {
        return outputMessage;
    }
}
