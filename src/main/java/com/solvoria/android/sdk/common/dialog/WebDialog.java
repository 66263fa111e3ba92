/*
 * Builds a dialog with no title whose whole content is one WebView, with JavaScript and DOM
 * storage on; callers load pages and attach clients through getWebView.
 */
package com.solvoria.android.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * The SDK's sign-in dialog: a WebView filling a dialog without title.
 */
public class WebDialog extends Dialog {

    private final WebView webView;

    public WebDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, so this step comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }
}
