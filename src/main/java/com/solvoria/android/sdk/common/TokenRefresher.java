/*
 * Obtains a new OAuth token without a login screen. It loads the authorize URL in a WebView and
 * reads the token from the redirect URL in each finished page. If no access_token comes back, it
 * retries once. On success it stores the token, calls graphMe to record the login user id, and
 * saves the session when online. Every outcome is reported to the callback registered under
 * callbackId.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.QueryParser;

import java.util.Map;

class TokenRefresher {

    public static final String TAG = TokenRefresher.class.getSimpleName();

    private final Context context;

    private final long callbackId;

    /**
     * Number of reloads made after a redirect lacked an access_token; canRetry allows exactly one.
     */
    private int retryCount;

    public TokenRefresher(Context context, long callbackId) {
        this.context = context;
        this.callbackId = callbackId;
    }

    /**
     * access_token取得処理を実行する。
     */
    public void startAuthorization() {
        // handleRedirect runs in onPageFinished, so any page that finishes loading is judged, and
        // a page that is not the redirect URL fails the flow at once.
        WebViewClient client = new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                handleRedirect(view, url);
            }
        };
        String url = UrlBuilder.buildAuthorizeUrlWithoutLogin();

        WebPageLoader loader = new WebPageLoader(context, client);
        loader.load(url);
    }

    private boolean canRetry() {
        return retryCount == 0;
    }

    /**
     * 認証後のリダイレクトURLをもとに、次の処理に進むか判断する。
     * access_tokenが取得できない場合は一度だけリトライする。
     */
    private void handleRedirect(WebView view, String redirectUrl) {
        if (!UrlBuilder.isRedirectUrl(redirectUrl)) {
            notifyFailure(new SolvoriaException("refreshToken failure. redirectUrl: " + redirectUrl));
            return;
        }

        Map<String, String> params = QueryParser.parseParams(redirectUrl);
        // A redirect with no parameters at all fails as unauthorized with no retry; only a missing
        // or empty access_token earns the retry.
        if (params == null || params.isEmpty()) {
            notifyFailure(new UnauthorizedException("refreshToken failure. redicret url dont contain parameter or fragment."));
            return;
        }
        final String accessToken = params.get("access_token");
        if (TextUtils.isEmpty(accessToken)) {
            if (canRetry()) {
                retryCount++;
                // Reloads the authorize URL in the same view; the next onPageFinished re-enters
                // handleRedirect with retryCount at 1, so a second miss fails.
                view.loadUrl(UrlBuilder.buildAuthorizeUrlWithoutLogin());
            } else {
                notifyFailure(new UnauthorizedException("Could not get an access_token parameter."));
            }
            return;
        }

        // 認証成功
        String refreshToken = params.get("refresh_token");
        long expire = OAuthToken.computeExpire(params.get("expires_in"));
        OAuthToken oAuthToken = new OAuthToken(accessToken, refreshToken, expire);
        // The token is stored before graphMe runs and is deleted again only when graphMe returns a
        // null result; an HTTP failure leaves it stored.
        Solvoria.getInstance().setOAuthToken(oAuthToken);

        // UserID更新
        Solvoria.internalApi().graphMe(new AsyncResponseListener() {
            @Override
            public void onSuccess(Object result, Response response) {
                onGraphMe((GraphObject) result, response);
            }

            public void onGraphMe(GraphObject result, Response response) {
                if (result == null) {
                    Solvoria.getInstance().deleteOAuthToken();
                    notifyFailure(new UnauthorizedException("graph/me response is null."));
                } else {
                    // UserIdを保存
                    Solvoria.getInstance().setLoginUserId(result.id);
                    // セッション保存
                    if (NetworkChecker.isConnected(context)) {
                        (new SessionSaver(context, Solvoria.getInstance())).saveSession();
                    }

                    // Success is reported whether or not the session was saved; saving is skipped
                    // when NetworkChecker reports no connection.
                    notifySuccess();
                }
            }

            @Override
            public void onFailure(HttpRequestException exception) {
                // HTTP errors arrive as SolvoriaHttpException, while redirect and token problems
                // use UnauthorizedException or SolvoriaException.
                notifyFailure(new SolvoriaHttpException(exception));
            }
        });
    }

    private void notifyFailure(SolvoriaException exception) {
        Solvoria.getInstance().notifyCallbackFailure(callbackId, exception);
    }

    private void notifySuccess() {
        // Success carries a null result; the callback only learns that the refresh finished.
        Solvoria.getInstance().notifyCallbackSuccess(callbackId, null);
    }

}
