package com.solvoria.android.sdk.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.exception.CancelAuthorizationException;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.UnsupportedChromeVersionException;
import com.solvoria.android.sdk.common.messages.Messages;

import java.lang.ref.WeakReference;

/**
 * Base of the SDK's dialogs: a WebDialog whose WebView reports to this fragment's
 * shouldOverrideUrlLoading / onPageStarted / onPageFinished. The outcome goes once to the
 * callback registered in Solvoria under the argument "callback_id", and the dialog closes.
 * Cancelling the dialog (back key) fails it with CancelAuthorizationException.
 */
public abstract class AbstractOAuthDialogFragment extends DialogFragment implements RegisterSession {

    /** The SDK dialog last shown; at most one is open (AbstractDialogLogic.canOpenDialog). */
    private static WeakReference<AbstractOAuthDialogFragment> openDialog =
            new WeakReference<AbstractOAuthDialogFragment>(null);

    /** Once set, nothing more is loaded in the dialog. */
    protected boolean mIsStopLoading;

    /** Not kept across recreation (it may hold the app's objects); null is the SDK's dialog. */
    private CustomWebDialog customWebDialog;

    private WebView webView;

    private RegisterHookHandler registerHook;

    private CustomTabsLauncher launcher;

    private boolean closed;

    private boolean reported;

    static boolean isAnyOpen() {
        AbstractOAuthDialogFragment dialog = openDialog.get();
        return dialog != null && !dialog.closed;
    }

    /** Gives a new dialog its arguments: the page it opens on (null for none) and the flow's callback id. */
    static <T extends AbstractOAuthDialogFragment> T withArguments(T fragment, String startUrl, long callbackId,
                                                                   CustomWebDialog customWebDialog) {
        Bundle args = new Bundle();
        args.putString("start_url", startUrl);
        args.putLong("callback_id", callbackId);
        fragment.setArguments(args);
        ((AbstractOAuthDialogFragment) fragment).customWebDialog = customWebDialog;
        return fragment;
    }

    public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
        return createWebDialog(customWebDialog, savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        openDialog = new WeakReference<AbstractOAuthDialogFragment>(this);
        super.show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openDialog = new WeakReference<AbstractOAuthDialogFragment>(this);
        registerHook = new RegisterHookHandler(this, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateWebDialog(savedInstanceState);
    }

    /** A dialog with a start page loads it when first created (a restored one keeps its page). */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            loadUrl(getArguments().getString("start_url"));
        }
    }

    protected WebDialog createWebDialog(CustomWebDialog customWebDialog, Bundle savedInstanceState) {
        WebDialog dialog = customWebDialog != null
                ? customWebDialog.create(getActivity()) : new WebDialog(getActivity());
        webView = dialog.getWebView();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return AbstractOAuthDialogFragment.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AbstractOAuthDialogFragment.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AbstractOAuthDialogFragment.this.onPageFinished(view, url);
            }
        });
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        registerHook.saveState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closed = true;
        if (launcher != null) {
            launcher.release();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyFailure(new CancelAuthorizationException("Authorization is cancelled by user operation."));
    }

    public WebView getWebView() {
        return webView;
    }

    long getCallbackId() {
        return getArguments().getLong("callback_id");
    }

    public void loadUrl(String url) {
        if (url != null && webView != null) {
            webView.loadUrl(url);
        }
    }

    protected void stopLoading() {
        mIsStopLoading = true;
        if (webView != null) {
            webView.stopLoading();
        }
    }

    protected void startBrowser(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Solvoria.showToast(Messages.getAppNotFoundMessage());
        }
    }

    /** An intent that came back to the host activity (see LoginDialogLogic.handleIntent). */
    boolean handleIntent(Intent intent) {
        return registerHook.handleNewIntent(intent);
    }

    protected void notifySuccess() {
        notifySuccess(null);
    }

    protected void notifySuccess(Object result) {
        if (close()) {
            Solvoria.getInstance().notifyCallbackSuccess(getCallbackId(), result);
        }
    }

    protected void notifyFailure(SolvoriaException e) {
        if (close()) {
            Solvoria.getInstance().notifyCallbackFailure(getCallbackId(), e);
        }
    }

    /** @return true the first time: the outcome is to be reported */
    private boolean close() {
        if (reported) {
            return false;
        }
        reported = true;
        stopLoading();
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
        return true;
    }

    void startRegister() {
        registerHook.startRegister();
    }

    /** A finished registration goes back to the page the dialog started on. */
    @Override
    public void finish() {
        loadUrl(getArguments().getString("start_url"));
    }

    /**
     * In the dialogs that open on a start page (login, connect), Google sign-in runs in Custom Tabs
     * (LoginDialogLogic.handleUrl).
     * @return true when url went there
     */
    private boolean hookGoogle(String url) {
        String startUrl = getArguments().getString("start_url");
        if (startUrl == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        if (launcher == null) {
            launcher = new CustomTabsLauncher(getActivity());
            launcher.setListener(new CustomTabsLauncher.Listener() {
                @Override
                public void onResult(CustomTabsLauncher tabs, CustomTabsLauncher.Result result) {
                    if (result == CustomTabsLauncher.Result.OpenFailure) {
                        notifyFailure(new UnsupportedChromeVersionException("Chrome Custom Tabs are not available."));
                    }
                }
            });
        }
        return Solvoria.getInstance().getOAuthLogic().handleUrl(launcher, url, url.equals(startUrl));
    }

    /**
     * Pages that end the dialog (the redirect or callback URL).
     * @return true when url was one of them
     */
    protected boolean handleResultUrl(String url) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mIsStopLoading || hookGoogle(url)) {
            return true;
        }
        if (!url.startsWith("http")) {
            RegisterHookHandler.launchMailer(url);
            startBrowser(url);
            return true;
        }
        if (url.startsWith(Constants.PASSWORD_RESET_LINK_SENDER_URL)) {
            startBrowser(url);
            return true;
        }
        return registerHook.hookRegisterUrl(url) || registerHook.hookAccountsRegisterUrl(url)
                || registerHook.hookRegisterCompleteUrl(this, url)
                || registerHook.hookAccountsRegisterCompleteUrl(this, url)
                || handleResultUrl(url);
    }

    /** A redirect reaches the result page without shouldOverrideUrlLoading on older WebViews. */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!mIsStopLoading && handleResultUrl(url)) {
            view.stopLoading();
        }
    }

    public void onPageFinished(WebView view, String url) {
        RegisterHookHandler.onRegisterPageFinished(view, url);
    }
}
