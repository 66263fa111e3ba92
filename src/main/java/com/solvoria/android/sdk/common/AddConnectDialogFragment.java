package com.solvoria.android.sdk.common;

import android.os.Bundle;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.util.QueryParser;

import java.util.Map;

/**
 * The dialog that connects another ID provider to the signed-in account: opens on
 * connect/add/&lt;provider&gt;/&lt;client id&gt; and ends at Config.CONNECT_CALLBACK_URL
 * (an "error" parameter there fails it).
 */
public class AddConnectDialogFragment extends AbstractOAuthDialogFragment {

    private CustomWebDialog customWebDialog;

    static AddConnectDialogFragment newInstance(String startUrl, long callbackId, CustomWebDialog customWebDialog) {
        AddConnectDialogFragment fragment = new AddConnectDialogFragment();
        Bundle args = new Bundle();
        args.putString("start_url", startUrl);
        args.putLong("callback_id", callbackId);
        fragment.setArguments(args);
        fragment.customWebDialog = customWebDialog;
        return fragment;
    }

    @Override
    public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
        return createWebDialog(customWebDialog, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            loadUrl(getArguments().getString("start_url"));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !mIsStopLoading && hookGoogle(url) || super.shouldOverrideUrlLoading(view, url);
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
