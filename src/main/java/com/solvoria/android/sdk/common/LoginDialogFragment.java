/*
 * handleResultUrl is the only override. It claims every redirect URL and returns true whether the
 * login fails at once or goes on. The token is set on Solvoria before graphMe is called, and it is
 * deleted again if graph/me gives no id. The outcome reaches the callback later through
 * notifySuccess or notifyFailure, which report only once.
 */
package com.solvoria.android.sdk.common;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.QueryParser;

import java.util.Map;

/**
 * The login dialog: opens on the authorize URL; when the sign-in pages reach Config.REDIRECT_URL
 * with a token, the token is stored, the user's id is read from graph/me and stored, the SSO
 * session is kept and the login succeeds with a Result.
 */
public class LoginDialogFragment extends AbstractOAuthDialogFragment {

    /**
     * Only isCancelEnabled is applied, through setCancelable; when it is false, the back key does
     * not cancel the dialog.
     */
    static LoginDialogFragment newInstance(String startUrl, long callbackId, CustomWebDialog customWebDialog,
                                           boolean isCancelEnabled, boolean isIgnoreSso, boolean isLoginActivity) {
        LoginDialogFragment fragment = withArguments(new LoginDialogFragment(), startUrl, callbackId, customWebDialog);
        fragment.setCancelable(isCancelEnabled);
        return fragment;
    }

    @Override
    protected boolean handleResultUrl(String url) {
        if (!UrlBuilder.isRedirectUrl(url)) {
            return false;
        }
        // Sets mIsStopLoading, so shouldOverrideUrlLoading blocks every further page while
        // graph/me is pending.
        stopLoading();
        Map<String, String> params = QueryParser.parseParams(url);
        String accessToken = params.get("access_token");
        // A redirect such as "...?error=access_denied" with no or an empty access_token fails as
        // "Login failure: access_denied".
        if (TextUtils.isEmpty(accessToken)) {
            notifyFailure(new UnauthorizedException("Login failure: " + params.get("error")));
            return true;
        }
        final Solvoria api = Solvoria.getInstance();
        // expires_in is passed to OAuthToken.computeExpire as the raw string.
        api.setOAuthToken(new OAuthToken(accessToken, params.get("refresh_token"),
                OAuthToken.computeExpire(params.get("expires_in"))));
        Solvoria.internalApi().graphMe(new AsyncResponseListener() {
            @Override
            public void onSuccess(Object result, Response response) {
                GraphObject me = (GraphObject) result;
                // A null body or an empty id removes the just-stored token, so the login does not
                // stay half done.
                if (me == null || TextUtils.isEmpty(me.id)) {
                    api.deleteOAuthToken();
                    notifyFailure(new UnauthorizedException("graph/me response is null."));
                    return;
                }
                api.setLoginUserId(me.id);
                // The session is saved only when the network is up, but the login succeeds either
                // way.
                if (NetworkChecker.isConnected(api.getContext())) {
                    new SessionSaver(api.getContext(), api).saveSession();
                }
                notifySuccess(new Result());
            }

            @Override
            public void onFailure(HttpRequestException e) {
                // The request error is wrapped in SolvoriaHttpException for the callback.
                notifyFailure(new SolvoriaHttpException(e));
            }
        });
        // Returns at once, before graph/me answers, so the WebView treats the URL as handled.
        return true;
    }
}
