package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.util.QueryParser;

import java.util.Map;

/**
 * The dialog that connects another ID provider to the signed-in account: opens on
 * connect/add/&lt;provider&gt;/&lt;client id&gt; and ends at Config.CONNECT_CALLBACK_URL
 * (an "error" parameter there fails it).
 */
public class AddConnectDialogFragment extends AbstractOAuthDialogFragment {

    static AddConnectDialogFragment newInstance(String startUrl, long callbackId, CustomWebDialog customWebDialog) {
        return withArguments(new AddConnectDialogFragment(), startUrl, callbackId, customWebDialog);
    }

    @Override
    protected boolean handleResultUrl(String url) {
        if (!UrlBuilder.isConnectCallbackUrl(url)) {
            return false;
        }
        Map<String, String> params = QueryParser.parseParams(url);
        if (params.containsKey("error")) {
            notifyFailure(new UnauthorizedException("Connect failure: " + params.get("error")));
        } else {
            notifySuccess();
        }
        return true;
    }
}
