/*
 * Shows a web dialog that runs the reauthorization page. It loads the reauth URL on first creation
 * and sends non-http links and the password reset link to an external browser. It reports success
 * once navigation reaches the reauth redirect URL. The callback id is kept in the fragment
 * arguments under callback_id, which Android restores when the fragment is recreated.
 */
package com.solvoria.android.sdk.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.util.AmLog;

public class OAuthWebDialogFragment extends AbstractOAuthDialogFragment {

    public static final String TAG = OAuthWebDialogFragment.class.getSimpleName();

    static OAuthWebDialogFragment newInstance(long callbackId) {
        final OAuthWebDialogFragment fragment = new OAuthWebDialogFragment();
        final Bundle args = new Bundle();
        args.putLong("callback_id", callbackId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
        return this.createWebDialog(null, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AmLog.d(TAG, "onResume Intent = %s", this.getActivity().getIntent());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading only when there is no saved state keeps a recreated fragment from restarting the
        // reauth flow from the beginning.
        if (savedInstanceState == null) {
            this.loadUrl(UrlBuilder.buildReauthUrl());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AmLog.d(TAG, "shouldOverrideUrlLoading url : %s", url);
        // While mIsStopLoading is set, returning true consumes every navigation, so the WebView
        // loads nothing more.
        if (mIsStopLoading) {
            AmLog.d(TAG, "shouldOverrideUrlLoading : stopLoading");
            return true;
        }
        // Returning true cancels the load inside the WebView; a URL with any other scheme, such as
        // a mailto link, is opened outside the dialog instead.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            startBrowser(url);
            return true;
        }
        if (url.startsWith(Constants.PASSWORD_RESET_LINK_SENDER_URL)) {
            startBrowser(url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AmLog.d(TAG, "onPageStarted url : %s", url);
        // Navigations that reach this point without being overridden are checked again here and
        // halted in the view itself before being handed to the browser.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            view.stopLoading();
            this.startBrowser(url);
            return;
        }
        // Reaching the reauth redirect ends the flow: loading stops before success is reported, so
        // the redirect target is never rendered in the dialog.
        if (UrlBuilder.isReauthRedirect(url)) {
            this.stopLoading();
            this.notifySuccess();
            return;
        } else if (url.startsWith(Constants.PASSWORD_RESET_LINK_SENDER_URL)) {
            view.stopLoading();
            this.startBrowser(url);
            return;
        }
    }

}
