package com.solvoria.android.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads a page in a WebView that is never shown (on the UI thread), reporting to the given client.
 */
class WebPageLoader {

    private final Context context;

    private final WebViewClient client;

    WebPageLoader(Context context, WebViewClient client) {
        this.context = context.getApplicationContext();
        this.client = client;
    }

    void load(final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(client);
                webView.loadUrl(url);
            }
        });
    }
}
