/*
 * Coordinates the SDK's authorization web dialogs: the login, connect-add and register fragments
 * are shown on the UI thread under the shared tag "dialog_tag", and incoming intents are routed to
 * whichever one holds that tag. It also saves, encrypted, the OAuth token and the login user id in
 * SecureStore files named from the client id. clearSavedData empties those files, restores cookies
 * and clears the SSO account. A second path rewrites navigation for the "google" provider:
 * authorize URLs are remembered through AuthorizeParamStore, and later login or connect URLs are
 * rebuilt from them and opened through a logout page in a CustomTabsLauncher. continueGoogleOAuth
 * applies a callback's cookies and loads its location into the login dialog's WebView.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.exception.CancelAuthorizationException;
import com.solvoria.android.sdk.common.exception.ConflictAuthorizationException;
import com.solvoria.android.sdk.common.exception.CryptException;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.CookieCleaner;
import com.solvoria.android.sdk.common.util.CookieUtil;
import com.solvoria.android.sdk.common.util.JsonUtil;
import com.solvoria.android.sdk.common.util.SecureStore;
import com.solvoria.android.sdk.common.util.StringUtil;
import com.solvoria.android.sdk.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ログイン系
 */
public class LoginDialogLogic extends AbstractDialogLogic {

    public static final String TAG = LoginDialogLogic.class.getSimpleName();

    /** アプリケーションContext */
    private Context appContext;

    /** 中間画面処理Handler */
    private final IntentHandler intentHandler;

    /** ログイン画面ダイアログ */
    private LoginDialogFragment loginDialog;

    /**
     * 「中間画面」処理を行うIntentHandlerを用いた処理。
     * @param parent 親Activity
     */
    public LoginDialogLogic(Context parent) {
        // The application context, not parent, is kept for every storage, cookie and network call
        // below, while the IntentHandler receives the original parent.
        appContext = parent.getApplicationContext();
        intentHandler = new IntentHandler(parent);
    }

    /**
     * ログイン画面を表示する
     * @param client OAuthClient
     * @param IdProvider IdProvider
     * @param fm FragmentManager
     * @param callbackId callbackId
     * @param customWebDialog CustomWebDialog
     * @param queryMap 拡張クエリパラメーター (nullable)
     * @param isCancelEnabled 明示的にキャンセルできるか
     * @param isIgnoreSso SSOを無視するか(SSOを想定しない同期処理時に利用する)
     */
    public void showLoginDialog(final Solvoria client, final int IdProvider, final FragmentManager fm,
                                final long callbackId, final CustomWebDialog customWebDialog,
                                final Map<String, String> queryMap, final boolean isCancelEnabled,
                                final boolean isIgnoreSso) {

        // canOpenDialog comes from the base class; when it refuses, no dialog is created and the
        // caller's callback fails at once with ConflictAuthorizationException.
        if (!canOpenDialog()) {
            Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dialog conflicts."));
        } else {
            startLoginDialog(client, IdProvider, fm, callbackId, customWebDialog, queryMap,
                    isCancelEnabled, isIgnoreSso, false);
        }
    }

    /**
     * ログインアクティビティ用のログインダイアログを出す
     * @param client OAuthClient
     * @param fm FragmentManager
     * @param callbackId callbackId
     * @param customWebDialog CustomWebDialog
     */
    public void showLoginDialogWithFlag(final Solvoria client, final FragmentManager fm,
            final long callbackId, final CustomWebDialog customWebDialog) {
        if (!canOpenDialog()) {
            Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dialog conflicts."));
        } else {
            // Fixed arguments for the login activity: provider 0 (buildOAuthQuery then adds no
            // provider_id), no extra query, no explicit cancel, SSO not ignored, and
            // isLoginActivity true.
            startLoginDialog(client, 0, fm, callbackId, customWebDialog, null, false, false, true);

        }
    }

    /**
     * 「中間画面」処理でのsdk共通のIntent取り扱い処理を実行する
     * (呼び出し元の各Activityで以下のonNewInterntを呼び出す含めること)
     * @param parent 呼びだもと
     * @param intent Intent
     * @return ハンドリング/無視
     */
    public boolean handleIntent(FragmentActivity parent, Intent intent) {
        // Stays false when parent or intent is null; otherwise the IntentHandler gets the first
        // chance, and only if it declines is the fragment under "dialog_tag" asked.
        boolean handled = false;
        if (parent != null && intent != null) {
            // IntentHandlerで中間画面のハンドリング
            if (intentHandler.handleIntent(parent, intent)) {
                handled = true;
            } else {
                // Login, connect-add and register dialogs all use this one tag, so at most one of
                // them is found here.
                Fragment dialog = parent.getSupportFragmentManager()
                        .findFragmentByTag("dialog_tag");
                if (dialog instanceof LoginDialogFragment) {
                    // ログイン画面のコールバック
                    handled = ((LoginDialogFragment) dialog).handleIntent(intent);
                    // コネクト追加画面のコールバック
                } else if (dialog instanceof AddConnectDialogFragment) {
                    handled = ((AddConnectDialogFragment) dialog).handleIntent(intent);

                    // 登録画面のエラーコールバック
                } else if (RegisterHookHandler.isErrorIntent(intent)) {
                    // A registration error intent counts as handled only when neither a login nor
                    // a connect-add dialog holds the tag.
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * 呼び出し元ActivityのonCreare処理内で呼び出されるハンドラ (IntentHandlerの横流し）
     * @param activity 呼び出し元Activity
     */
    public void handleActivityIntent(FragmentActivity activity) {
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                AmLog.d(TAG, "onCreate : %s", intent);
                // Used from onCreate; when the IntentHandler declines the launching intent, it is
                // passed on to the registration error check.
                if (!intentHandler.handleIntent(activity, intent)) {
                    // 登録エラー
                    RegisterHookHandler.isErrorIntent(intent);
                }
            }
        }
    }

    /**
     * ログインダイアログを表示する
     * @param client OAuthClient
     * @param IdProvider IdProvider
     * @param fm FragmentManager
     * @param callbackId callbackId
     * @param customWebDialog CustomWebDialog
     * @param queryMap 拡張クエリパラメーター
     * @param isCancelEnabled 明示的キャンセルを受け付けるか
     * @param isIgnoreSso SSO利用分岐をスキップするか
     * @param isLoginActivity ログインアクティビティかどうか
     */
    private void startLoginDialog(final Solvoria client, final int IdProvider, final FragmentManager fm,
                                  final long callbackId, final CustomWebDialog customWebDialog,
                                  final Map<String, String> queryMap, final boolean isCancelEnabled,
                                  final boolean isIgnoreSso, final boolean isLoginActivity) {
        // Posted through the base class's runOnUiThread, so loginDialog is assigned only when the
        // Runnable runs; getWebView returns null until then.
        runOnUiThread(new Runnable() {
            public void run() {
                String startUrl = null;
                // The ticket cookie is set only when the network is up and a saved SSO account
                // exists; the login URL is built in every case.
                if (NetworkChecker.isNetworkAvailable(appContext)) {
                    SessionSaver saver = new SessionSaver(appContext, Solvoria.getInstance());
                    if(saver.hasSsoAccount()) {
                        CookieHelper.setTicketCookie(appContext, saver.getTicket());
                    }
                }

                // buildLoginUrl may add type=sso_app to queryMap when SSO is enabled, the network
                // is down and the SSO app is available.
                startUrl = UrlBuilder.buildLoginUrl(appContext, IdProvider, queryMap);

                AmLog.d(TAG, "showLogin startUrl : %s", startUrl);

                // The dialog is shown under "dialog_tag", the same tag handleIntent and
                // cancelLogin later look up.
                loginDialog = LoginDialogFragment.newInstance(startUrl, callbackId, customWebDialog,
                        isCancelEnabled, isIgnoreSso, isLoginActivity);
                loginDialog.show(fm, "dialog_tag");
            }
        });
    }

    /**
     * WebViewを返す
     * @return WebView
     */
    public WebView getWebView() {
        // Null when no login dialog has been shown by this instance yet; loginDialog keeps the
        // last one shown, even after it is dismissed.
        WebView webView = null;
        if (loginDialog != null) {
            webView = loginDialog.getWebView();
        }
        return webView;
    }

    /**
     * Googleログイン用のOAthを継続する
     * @param appContext appContext
     * @param callbackUri callbackUri
     */
    public void continueGoogleOAuth(Context appContext, Uri callbackUri) {
        // Below HONEYCOMB only an error is logged and nothing is loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Cookies from the callback are stored for DAUTH_SERVER_URL before the location is
            // loaded, so the WebView request carries them; continueUrl is null when the callback
            // has no parseable response.
            String continueUrl = replaceCookiesAndGetLocation(appContext, callbackUri, Constants.DAUTH_SERVER_URL);
            WebView wv = getWebView();
            if (wv != null) {
                wv.loadUrl(continueUrl);
            } else {
                AmLog.e(TAG, "continueGoogleOAuth : Can't load URL in webview:" + continueUrl);
            }
        } else {
            AmLog.e(TAG, "continueGoogleOAuth : Can't process continueGoogleOAuth method. "
                    + "Build version need upper HONEYCOMB.");
        }
    }

    /**
     * コールバックURIのCookieをWebViewに設定し、リダイレクト先を取得する
     * @param appContext アプリケーションコンテキスト
     * @param callbackUri コールバックURI
     * @param domain ドメイン
     * @return リダイレクト先URI
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public String replaceCookiesAndGetLocation(Context appContext, Uri callbackUri, String domain) {
        AmLog.d(TAG, "replaceCookiesAndGetParameters started.");

        // A null result (missing or unparseable "response" parameter) skips the cookie step and
        // returns null.
        CallbackResponse result = parseCallbackUri(callbackUri);
        String location = null;
        if (result != null) {
            // Each cookie is registered against the domain argument, while its own domain
            // attribute goes into the Set-Cookie string.
            setCookiesFromCallback(appContext, result.getCookies(), domain);

            AmLog.d(TAG, "replaceCookiesAndGetParameters cookies = " + CookieUtil.getCookies(appContext, domain));
            location = result.getLocation();
        }
        return location;
    }

    /**
     * CallbackのJSON文字列をパースする
     * @param uri uri
     * @return コールバックレスポント
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private CallbackResponse parseCallbackUri(Uri uri) {
        AmLog.d(TAG, "getParametersFromCallbackUri started.");

        // The callback carries its data as a JSON string in the "response" query parameter, mapped
        // onto CallbackResponse.
        String jsonStr = uri.getQueryParameter("response");
        AmLog.d(TAG, "getQueryParamsFromCallbackUri : jsonStr = " + jsonStr);

        CallbackResponse result = JsonUtil.fromJson(jsonStr, CallbackResponse.class);
        if (result == null) {
            AmLog.e(TAG, "getQueryParamsFromCallbackUri : result is null!!");
        }
        AmLog.d(TAG, "getQueryParamsFromCallbackUri : result = " + result);
        return result;
    }

    /**
     * CallbackのcookieをWebviewに設定する
     * @param appContext アプリケーションコンテキスト
     * @param cookies cookie
     * @param url URL
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private void setCookiesFromCallback(Context appContext, List<CallbackCookie> cookies, String url) {
        AmLog.d(TAG, "setCookiesFromCallbackUri started. : url = " + url);

        if (cookies != null) {
            AmLog.d(TAG, "setCookiesFromCallbackUri : cookies = " + cookies.toString());

            for (int i = 0; i < cookies.size(); i++) {
                CallbackCookie cookie = cookies.get(i);

                long now = System.currentTimeMillis();
                // The relative max age becomes an absolute expiry; for example, getMaxAgeSeconds
                // of 3600 gives now plus 3,600,000 ms, one hour later.
                Date expire = new Date(now + cookie.getMaxAgeSeconds().longValue() * 1000L);

                // The name, value, expiry, path, domain and secure flag are joined into one
                // Set-Cookie header string, which CookieUtil.setCookie then stores for url.
                String setCookie = CookieUtil.buildSetCookie(cookie.getName(), cookie.getValue(),
                        expire, cookie.getPath(), cookie.getDomain(), cookie.getSecured());

                AmLog.d(TAG, "setCookiesFromCallbackUri : setCookie = " + setCookie);
                CookieUtil.setCookie(appContext, url, setCookie);
            }
        }
    }

    /**
     * SNS連携ダイアログを表示する
     * @param client OAuthClient
     * @param IdProvider IdProvider
     * @param fm FragmentManager
     * @param callbackId callbackId
     * @param customWebDialog CustomWebDialog
     */
    public void showAddConnectDialog(final Solvoria client, final int IdProvider, final FragmentManager fm,
                                     final long callbackId, final CustomWebDialog customWebDialog) {
        if (!canOpenDialog()) {
            Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
        } else if (fm.findFragmentByTag("dialog_tag") != null) {
            Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
        } else {
            startAddConnectDialog(client, IdProvider, fm, callbackId, customWebDialog);
        }
    }

    /**
     * コネクト追加ダイアログを表示する
     * @param client OAuthClient
     * @param IdProvider IdProvider
     * @param fm FragmentManager
     * @param callbackId callbackId
     * @param customWebDialog CustomWebDialog
     */
    private void startAddConnectDialog(final Solvoria client, final int IdProvider, final FragmentManager fm,
                                       final long callbackId, final CustomWebDialog customWebDialog) {
        runOnUiThread(new Runnable() {
            public void run() {
                // For example, provider 2 gives DAUTH_SERVER_URL + "connect/add/facebook/"
                // followed by the URL-encoded client id.
                String startUrl = UrlBuilder.buildConnectAddUrl(client, IdProvider);
                AmLog.d(TAG, "showAddConnect startUrl :%s", startUrl);
                AddConnectDialogFragment.newInstance(startUrl, callbackId, customWebDialog)
                        .show(fm, "dialog_tag");
            }
        });
    }

    /**
     * 会員登録フォームを開く(会員登録API)
     * @param client 会員登録画面を表示時のclientId
     * @param isResident 居住国フラグ
     * @param fm FragmentManager
     * @param callbackId callbackId
     */
    public void showRegisterDialog(final Solvoria client, final boolean isResident,
                                   final FragmentManager fm, final long callbackId) {
        if (!canOpenDialog()) {
            Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
        } else if (fm.findFragmentByTag("dialog_tag") != null) {
            Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dailog conflicts."));
        } else {
            // 登録ダイアログ表示
            startRegisterDialog(client, isResident, fm, callbackId);
        }
    }

    /**
     * SSOセッション開始処理を行う(SSOアカウント保存)
     * @param client OAuthClient
     * @param isResident 居住国フラグ
     * @param callbackId callbackId
     */
    public void startSsoSession(final Solvoria client, final boolean isResident, final long callbackId) {
        // A new SsoSessionStarter is built on the application context for each call.
        SsoSessionStarter sessionStarter = new SsoSessionStarter(appContext);
        sessionStarter.start(client, isResident, callbackId);
    }

    /**
     * OAth情報を更新する (SSO認証経由用)
     * @param accessToken アクセストークン
     * @param refreshToken リフレッシュトークン
     * @param expire 期限
     */
    public void updateOAuthToken(String accessToken, String refreshToken, String expire) {
        // AccessToken/RefreshToken未取得の場合は無視する
        if (accessToken == null || refreshToken == null) {
            // Without both tokens the stored token and the SSO account are left untouched.
            return;
        }

        // 保存済みトークンが無い・期限切れ・アクセストークンが変更されている場合に更新
        Solvoria api = Solvoria.getInstance();
        OAuthToken oldToken = loadOAuthToken(api);
        // Replaces the token when none is saved, the saved one is expired, or the access token
        // differs; a changed refresh token with the same, unexpired access token changes nothing.
        if (oldToken == null || oldToken.isExpired() || !accessToken.equals(oldToken.getAccessToken())) {
            long expireAt = OAuthToken.computeExpire(expire);
            OAuthToken newToken = new OAuthToken(accessToken, refreshToken, expireAt);
            api.setOAuthToken(newToken);

            // 上記の理由で、AccessToken/RefreshTokenが変更された場合のみSSOアカウントを更新
            if (NetworkChecker.isNetworkAvailable(appContext)) {
                SessionSaver saver = new SessionSaver(appContext, Solvoria.getInstance());
                saver.update();
            }
        }
    }

    /**
     * SSOアカウントを保持しているかどうか
     * @return Trueでアカウント保有
     */
    public boolean hasSsoAccount() {
        // A new SessionSaver is built on the shared Solvoria instance for each query; nothing is
        // cached here.
        SessionSaver saver = new SessionSaver(appContext, Solvoria.getInstance());
        return saver.hasSsoAccount();
    }

    /**
     * 会員登録画面を表示する
     * @param client OAuthClient
     * @param isResident 居住国フラグ
     * @param fm FragmentManager
     * @param callbackId callbackId
     */
    private void startRegisterDialog(final Solvoria client, final boolean isResident,
                                     final FragmentManager fm, final long callbackId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RegisterDialogFragment fragment = RegisterDialogFragment.newInstance(isResident, callbackId);
                fragment.show(fm, "dialog_tag");
            }
        });
    }

    /**
     * ログインをキャンセルする
     * @param fm FragmentManager
     */
    public void cancelLogin(FragmentManager fm) {
        // Only a LoginDialogFragment is cancelled; when the tag holds a connect-add or register
        // dialog, or nothing, the call does nothing.
        Fragment fragment = fm.findFragmentByTag("dialog_tag");
        if (fragment instanceof LoginDialogFragment) {
            LoginDialogFragment loginFragment = (LoginDialogFragment) fragment;
            // Dismissal happens before the failure is reported, and the state-loss variant lets it
            // run even after the activity has saved its state.
            loginFragment.dismissAllowingStateLoss();
            loginFragment.notifyFailure(
                    new CancelAuthorizationException("Authorization is cancelled by user operation."));
        }
    }

    /**
     * OAthTokenの保存処理を行う
     * @param client client
     * @param token token
     * @return Trueで成功
     */
    boolean storeOAuthToken(Solvoria client, OAuthToken token) {
        // The token is stored as JSON and then encrypted; loadOAuthToken reverses this by
        // decrypting and then parsing.
        String json = JsonUtil.toJson(token);
        if (!TextUtils.isEmpty(json)) {
            try {
                json = CryptoConstants.encrypt(json);
            } catch (CryptException ex) {
            }
        }
        // The file name must match loadOAuthToken and clearSavedData, which build the same
        // "Solvoria_OAuthToken_" + clientId name.
        String filename = "Solvoria_OAuthToken_" + client.getClientId();
        return SecureStore.write(appContext, filename, json);
    }

    /**
     * oAuthトークンのロード
     * @param client クライアント
     * @return OauthToken OAuthトークン
     */
    OAuthToken loadOAuthToken(Solvoria client) {
        // A missing or empty file gives null, as do the empty files clearSavedData writes; a
        // decryption failure is logged and also gives null.
        String filename = "Solvoria_OAuthToken_" + client.getClientId();
        String json = SecureStore.read(appContext, filename);
        OAuthToken token = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                json = CryptoConstants.decrypt(json);
                token = JsonUtil.fromJson(json, OAuthToken.class);
            } catch (CryptException ex) {
                AmLog.d(TAG, "loadOAuthToken failure. ", ex);
            }
        }
        return token;
    }

    /**
     * loginユーザIdを保存する
     * @param client client
     * @param userId userId
     * @return boolean
     */
    boolean saveLoginUserId(Solvoria client, String userId) {
        // The user id file is named "Id_" + client id, beside the token file, and clearSavedData
        // clears both.
        String filename = "Id_" + client.getClientId();
        String newUserId = userId;
        if (!TextUtils.isEmpty(newUserId)) {
            try {
                newUserId = CryptoConstants.encrypt(newUserId);
            } catch (CryptException ex) {
                AmLog.d(TAG, "saveLoginUserId failure.", ex);
            }
        }
        return SecureStore.write(appContext, filename, newUserId);
    }

    /**
     * loginユーザIdをロードする
     * @param client client
     * @return String
     */
    String loadLoginUserId(Solvoria client) {
        // Unlike the token, the stored id is plain text once decrypted; it is returned without any
        // JSON parsing.
        String userId = null;
        String filename = "Id_" + client.getClientId();
        String storedUserId = SecureStore.read(appContext, filename);
        if (!TextUtils.isEmpty(storedUserId)) {
            try {
                userId = CryptoConstants.decrypt(storedUserId);
            } catch (CryptException ex) {
                AmLog.d(TAG, "loadLoginUserId failure.", ex);
            }
        }
        return userId;
    }

    /**
     * 保存データを削除する
     * @param client client
     */
    void clearSavedData(Solvoria client) {
        // 対象のSecureStoreをクリア
        // ログインユーザーIDと、トークンの保存領域を全てクリア
        String[] keys = appContext.fileList();
        // Only the two files for this client id are affected, and only those already listed by
        // fileList; they are overwritten with an empty string, not deleted.
        List<String> clearKeys = new ArrayList<String>();
        clearKeys.add("Solvoria_OAuthToken_" + client.getClientId());
        clearKeys.add("Id_" + client.getClientId());
        for (String key : keys) {
            if (clearKeys.contains(key)) {
                SecureStore.write(appContext, key, "");
            }
        }

        // Cookies are restored after the files are emptied and before the SSO account is cleared.
        CookieHelper.restorePCookies(appContext);

        // SSOアカウントをクリアする
        new SessionSaver(appContext, client).clear();
    }

    /**
     * WebViewのセッションをクリアする
     * @param callbackId callbackId
     */
    void clearWebSession(long callbackId) {
        // Clearing is delegated to TokenRefresher, which gets the callback id to report through.
        new TokenRefresher(appContext, callbackId).startAuthorization();
    }

    /**
     * Basic認証の資格情報を設定する
     * @param host ホスト名
     * @param port ポート
     * @param realm realm
     * @param username username
     * @param password password
     */
    public void setBasicAuthCredentials(String host, int port, String realm, String username, String password) {
        // A temporary WebView registers the credentials in the WebView HTTP auth store under both
        // the bare host and "host:port", for example h and h:8443, and is then destroyed.
        WebView refWebView = new WebView(appContext);
        refWebView.setHttpAuthUsernamePassword(host, realm, username, password);
        refWebView.setHttpAuthUsernamePassword(new StringBuilder().append(host).append(":").append(port).toString(),
                realm, username, password);
        refWebView.destroy();
        // API calls made through ApiExecutor get the same credentials separately from the WebView
        // store.
        ApiExecutor.setBasicAuthorize(host, port, username, password);
    }

    /**
     * Cookieをクリアする
     * @param url url
     */
    public void clearCookie(String url) {
        CookieCleaner.clear(appContext, url);
    }

    /**
     * URLをハンドリングする
     * @param launcher CustomTabsLauncher
     * @param url url
     * @param isAuthorizeUrl 認可画面URLだったか否か
     * @return Trueでハンドリング有
     */
    public boolean handleUrl(CustomTabsLauncher launcher, String url, boolean isAuthorizeUrl) {
        // Authorize URL parameters are saved before the hook runs, so a later rebuild in
        // hookGoogleOAuth can read them back.
        if (isAuthorizeUrl(url)) {
            saveAuthorizeParams(url);
        }
        return hookGoogleOAuth(launcher, url, isAuthorizeUrl);
    }

    /**
     * URLは認可画面URLか
     * @param url url
     * @return Trueで認可画面URLだった
     */
    boolean isAuthorizeUrl(String url) {
        // Null-safe prefix test against DAUTH_SERVER_URL + "authorize"; any query after that
        // prefix is allowed.
        return url != null && url.startsWith(Constants.DAUTH_SERVER_URL + "authorize");
    }

    /**
     * 認可画面用のパラメータを保存する(Google用)
     * @param url url
     */
    void saveAuthorizeParams(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            AuthorizeParamStore store = new AuthorizeParamStore(appContext);
            // The raw query and fragment are saved as-is, either may be null, and they become the
            // input that hookGoogleOAuth later rebuilds from.
            store.saveQuery(uri.getQuery());
            store.saveFragment(uri.getFragment());
            AmLog.d(TAG, "saved /authorize query : %s, fragment : %s", uri.getQuery(), uri.getFragment());
        }
    }

    /**
     * GoogleのOAuth用のURLを変更する。Google用コネクトの特殊パラメータをつけたり・ログアウトを挟んだり。
     * @param launcher CustomTabsLauncher
     * @param url url
     * @param isAuthorizeUrl 認可画面URLだったか
     * @return Trueで処理を行った
     */
    boolean hookGoogleOAuth(CustomTabsLauncher launcher, String url, boolean isAuthorizeUrl) {
        boolean handled = false;
        String continueUrl = null;
        // Below JELLY_BEAN nothing is rewritten or launched and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (url != null) {
                // matches() covers the whole URL, so at least one character must follow
                // "connect/add/google/" and none of the rest may be '?' or '#'.
                if (url.matches(Constants.DAUTH_SERVER_URL + "connect/add/google/[^\\?#]+")) {
                    // Connect先がGoogleのときは、AccessTokenと特殊なスキームを付与
                    Uri connectUri = Uri.parse(url);
                    String param = "&";
                    // A query is started with '?' when the URL has none and is extended with '&'
                    // otherwise.
                    if (connectUri != null && (connectUri.getQuery() == null || connectUri.getQuery().isEmpty())) {
                        param = "?";
                    }
                    OAuthToken oAuthToken = Solvoria.getInstance().getOAuthToken();
                    String redirectUrl = "redirect_url_scheme=" + Config.DAUTH_REDIRECT_URL + "add/";
                    // The authorization parameter is added only when a non-blank access token is
                    // held; otherwise only redirect_url_scheme is appended.
                    if (oAuthToken != null && StringUtil.isNotBlank(oAuthToken.getAccessToken())) {
                        redirectUrl += "&authorization=" + oAuthToken.getAccessToken();
                    }
                    continueUrl = url + param + redirectUrl;

                } else {
                    // Googleログインの場合はログアウトを挟む
                    boolean isLoginUrl = url.equalsIgnoreCase(Constants.DAUTH_SERVER_URL + "login/google");
                    boolean isAuthorize = url.startsWith(Constants.DAUTH_SERVER_URL + "authorize") &&
                            url.contains("provider_id=google");

                    // The rebuild runs for the plain login URL, or for a "google" authorize URL
                    // that the caller did not flag as an authorize URL.
                    if (isLoginUrl || (isAuthorize && !isAuthorizeUrl)) {
                        AuthorizeParamStore paramStore = new AuthorizeParamStore(appContext);
                        String query = paramStore.loadQuery();
                        String fragment = paramStore.loadFragment();

                        // For example, a stored query "a=1" and no fragment give
                        // "?a=1&provider_id=google&redirect_url_scheme=" + DAUTH_REDIRECT_URL;
                        // with no stored query the result is just "?provider_id=google", and any
                        // stored fragment is still appended.
                        String authorizeQuery = "?provider_id=google";
                        if (query != null) {
                            authorizeQuery = "?" + query + "&provider_id=google&redirect_url_scheme=" + Config.DAUTH_REDIRECT_URL;
                        }
                        if (fragment != null) {
                            authorizeQuery += "#" + fragment;
                        }
                        continueUrl = Constants.DAUTH_SERVER_URL + "authorize" + authorizeQuery;
                    }
                }

                if (continueUrl != null) {
                    AmLog.d(TAG, "hookGoogleOAuth callback url : " + continueUrl);
                    // The rebuilt URL is encoded so it fits as the logout page's callback
                    // parameter, and after logout the flow continues there.
                    continueUrl = UrlUtil.urlEncode(continueUrl, "UTF-8");

                    String clientId = Solvoria.oAuth().getClientId();

                    String logoutUrl = Constants.FRONTEND_SERVER_URL + "logout/" + clientId + "?callback=" + continueUrl;
                    AmLog.d(TAG, "hookGoogleOAuth logoutUrl : " + logoutUrl);

                    launcher.open(logoutUrl);
                    // handled is true only when a logout URL was opened; every other path returns
                    // false.
                    handled = true;
                }
            }

        }
        return handled;
    }
}
