/*
 * Builds and recognizes the URLs the SDK's web dialogs use. Authorize, connect-add, register, SSO,
 * bridge, logout and reauth addresses are assembled from Constants and Config values, and the is*
 * predicates classify a loaded URL mainly by prefix. buildOAuthQuery is the core of every
 * authorize URL: it maps the numeric provider to a provider_id and lets caller entries override
 * its defaults.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.util.QueryParser;
import com.solvoria.android.sdk.common.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * These are static helpers, and most of them read the client id and scope from the shared Solvoria
 * instance at call time.
 */
final class UrlBuilder {

    /**
     * ログアウトページ用のcallback-param
     */
    protected static final String LOGOUT_SUCCESS_URL = Constants.FRONTEND_SERVER_URL + "api/native/logout_success";

    /**
     * ログイン時表示するURLを生成する
     * @param context コンテキスト
     * @param IdProvider プロバイダID
     * @param queryMap クエリ
     * @return authorize用URL
     */
    public static String buildLoginUrl(Context context, int IdProvider, Map<String, String> queryMap) {
        // All three SSO branches end in buildAuthorizeUrl, and only the offline case with the SSO
        // app available adds type=sso_app; a non-null queryMap passed in by the caller receives
        // that entry directly.
        String url;
        if (Config.SSO_ENABLE) {
            if (NetworkChecker.isNetworkAvailable(context)) {
                // ネットワーク有効の場合はそのまま
                url = UrlBuilder.buildAuthorizeUrl(IdProvider, queryMap);
            } else if (NetworkChecker.isSsoAppAvailable(context)) {
                if (queryMap == null) {
                    queryMap = new HashMap<String, String>();
                }
                // SSOアプリ経由であることを示すパラメーターを付与
                queryMap.put("type", "sso_app");

                url = UrlBuilder.buildAuthorizeUrl(IdProvider, queryMap);
            } else {
                // 通常の認可画面表示URLを開く
                url = UrlBuilder.buildAuthorizeUrl(IdProvider, queryMap);
            }
        } else {
            url = UrlBuilder.buildAuthorizeUrl(IdProvider, queryMap);
        }

        return url;
    }
    /**
     * ログイン時表示するURLを生成する
     * @param IdProvider プロバイダID
     * @param queryMap クエリ
     * @return authorize用URL
     */
    public static String buildAuthorizeUrl(int IdProvider, Map<String, String> queryMap) {
        // The authorize base URL is joined to the encoded query with '?', for example base +
        // "?client_id=...&scope=...&response_type=token".
        return getAuthorizeBaseUrl() + "?" + buildOAuthQuery(IdProvider, queryMap);
    }

    /**
     * ログイン画面を表示しないで認可画面を表示するURLを生成する
     * @return Url
     */
    public static String buildAuthorizeUrlWithoutLogin() {
        // Provider 0 adds no provider_id, and login=false is appended after the encoded query.
        return getAuthorizeBaseUrl() + "?" + buildOAuthQuery(0, null) + "&login=false";
    }

    /**
     * 会員登録した際にユーザーがログイン済みかを判定するAPIのURL
     * @return Url
     */
    public static String buildUserCheckUrl() {
        Solvoria client = Solvoria.getInstance();
        // The client id and scope are appended here without URL encoding.
        return Constants.DAUTH_SERVER_URL + "user/check"
                + "?client_id=" + client.getClientId()
                + "&scope=" + client.getScope();
    }

    /**
     * authorizeのbaseURLを取得する
     * @return baseURL
     */
    public static String getAuthorizeBaseUrl() {
        // A non-empty Config.AUTHORIZE_URL replaces the default DAUTH_SERVER_URL + "authorize".
        String authorizeUrl = Config.AUTHORIZE_URL;
        if (TextUtils.isEmpty(authorizeUrl)) {
            authorizeUrl = Constants.DAUTH_SERVER_URL + "authorize";
        }
        return authorizeUrl;
    }

    /**
     * シングルサインオンがログイン済みかをチェックするためのURL
     * @param redirectUrl リダイレクト先Url
     * @return シングルサインオンURL
     */
    public static String buildSsoTopUrl(String redirectUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.DSSO_SERVER_URL);
        builder.append("sso/top");
        // When encoding yields null, the bare "sso/top" URL is returned with no callback
        // parameter.
        redirectUrl = UrlUtil.urlEncode(redirectUrl, "UTF-8");
        if (redirectUrl != null) {
            builder.append("?");
            builder.append("callback=");
            builder.append(redirectUrl);
        }
        return builder.toString();
    }

    /**
     * シングルサインオンからのブリッジ用URL
     * @param handToken ブリッジ用トークン
     * @return ブリッジ用リダイレクトURL
     */
    public static String buildBridgeUrl(String handToken) {
        Solvoria client = Solvoria.getInstance();
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.DAUTH_SERVER_URL);
        builder.append("bridge");
        // A null handToken gives the bare "bridge" URL; otherwise hand_stamp, the SSO client id,
        // this app's client id and the encoded REDIRECT_URL are added.
        if (handToken != null) {
            builder.append("?");
            builder.append("hand_stamp=").append(handToken);
            builder.append("&client_id=").append(Constants.DSSO_CLIENT_ID);
            builder.append("&callback_client=").append(client.getClientId());
            builder.append("&callback=").append(UrlUtil.urlEncode(Config.REDIRECT_URL, "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * SSOのloginのURLかを判定するUtilメソッド
     * @param url URL
     * @return Trueで判定
     */
    public static boolean isSsoLoginUrl(String url) {
        // Like the other is* predicates, this one calls startsWith on the argument, so a null url
        // throws NullPointerException.
        return url.startsWith(Constants.DSSO_SERVER_URL + "sso/login");
    }

    /**
     * SSOのアカウント切替用のURLかを判定するUtilメソッド
     * @param url URL
     * @return Trueで判定
     */
    public static boolean isSsoChangeUserUrl(String url) {
        return url.startsWith(Constants.DSSO_SERVER_URL + "sso/change/user");
    }

    /**
     * アカウント切替用のURLかを判定するUtilメソッド
     * @param url URL
     * @return Trueで判定
     */
    public static boolean isChangeUserUrl(String url) {
        // The change-user path is accepted on either the OAuth server or the DAuth server.
        return (url.startsWith(Constants.OAUTH_SERVER_URL + "sso/change/user") ||
                url.startsWith(Constants.DAUTH_SERVER_URL + "sso/change/user"));
    }

    /**
     * オプション引数無し版の認可画面URL
     * @return Url
     */
    static String buildLoginUrlDefault() {
        return getAuthorizeBaseUrl() + "?" + buildOAuthQuery(0, null);
    }

    /**
     * 新規アプリのインストールの判定をするUtilメソッド
     * @param url URL
     * @return Trueで判定
     */
    public static boolean isSsoDownloadUrl(String url) {
        return url.startsWith(Constants.OAUTH_SERVER_URL + "sso/download") ||
                url.startsWith(Constants.DAUTH_SERVER_URL + "sso/download");
    }

    /**
     * 認可用のリクエストクエリの生成
     * @param IdProvider IdProvider
     * @param queryMap queryMap
     * @return OAuthクエリ
     */
    public static String buildOAuthQuery(int IdProvider, Map<String, String> queryMap) {
        Solvoria client = Solvoria.getInstance();
        Map<String, String> map = new HashMap<String, String>();
        // The defaults are client_id, scope and response_type=token, with redirect_uri included
        // only when SET_REDIRECT_URL is on and REDIRECT_URL is non-empty.
        map.put("client_id", client.getClientId());
        map.put("scope", client.getScope());
        if (Config.SET_REDIRECT_URL && !TextUtils.isEmpty(Config.REDIRECT_URL)) {
            map.put("redirect_uri", Config.REDIRECT_URL);
        }
        map.put("response_type", "token");
        // Providers 1 to 7 map to fixed provider_id names, for example 5 gives "google"; 0 or any
        // other value adds no provider_id.
        switch (IdProvider) {
            case 1: {
                map.put("provider_id", "melvoza");
                break;
            }
            case 2: {
                map.put("provider_id", "facebook");
                break;
            }
            case 3: {
                map.put("provider_id", "twitter");
                break;
            }
            case 4: {
                map.put("provider_id", "mixi");
                break;
            }
            case 5: {
                map.put("provider_id", "google");
                break;
            }
            case 6: {
                map.put("provider_id", "yahoo");
                break;
            }
            case 7: {
               map.put("provider_id", "rakuten");
               break;
            }
        }
        // Caller entries are added after the defaults, so a caller key such as "scope" replaces
        // the default value.
        if (queryMap != null && !queryMap.isEmpty()) {
            // マップオブジェクトのコピー
            map.putAll(queryMap);
        }
        // The map is a HashMap, so parameter order in the resulting string is not fixed.
        return UrlUtil.convertMapToQueryString(map, "UTF-8");
    }

    /**
     * アメーバ会員登録画面のURLであるかどうかを判定するUtilMethod
     * @param url URL
     * @return Trueで判定
     */
    public static boolean isMelvozaRegisterUrl(String url) {
        // The frmid value is the one buildRegisterUrl adds, so the SDK's own register URL is
        // excluded from this match.
        return url.startsWith(Constants.MELVOZA_REGISTER_URL) && !url.contains("frmid=3419");
    }

    /**
     * アカウントの会員登録画面URLであるかどうかを判定する
     * @param url 対象URL
     * @return Trueなら、アカウントの会員登録画面のURL
     */
    public static boolean isAccountsRegisterUrl(String url) {
        // The path must equal the accounts register path exactly, and URLs carrying the frmid that
        // buildAccountsRegisterUrl adds are excluded.
        return url.startsWith(Constants.MELVOZA_ACCOUNTS_REGISTER_URL) &&
                (Uri.parse(url).getPath().equals(Uri.parse(Constants.MELVOZA_ACCOUNTS_REGISTER_URL).getPath())) &&
                !url.contains("frmid=am-deka-sdk-android");
    }

    /**
     * アメーバ会員登録画面のURLを生成する
     * @return Url
     */
    public static String buildRegisterUrl() {
        // Produces MELVOZA_REGISTER_URL + "?frmid=3419&v=android-" + encoded SDK version + "&ex2="
        // + the app scheme; getAppSchemeParam throws if the config values are missing.
        StringBuffer builder = new StringBuffer(Constants.MELVOZA_REGISTER_URL);
        builder.append("?frmid=3419&v=android-");
        builder.append(UrlUtil.urlEncode(Solvoria.getSdkVersion(), "UTF-8"));
        builder.append("&ex2=").append(getAppSchemeParam());
        return builder.toString();
    }

    /**
     * アカウント会員登録画面のURLを生成する
     * @param url Sso認証画面のURL
     * @return Url Sso認証画面の情報を引き継ぐ
     */
    public static String buildAccountsRegisterUrl(String url) {
        StringBuffer builder = new StringBuffer(Constants.MELVOZA_ACCOUNTS_REGISTER_URL);
        builder.append("?frmid=am-deka-sdk-android&v=android-");
        builder.append(UrlUtil.urlEncode(Solvoria.getSdkVersion(), "UTF-8"));
        builder.append("&app_scheme=").append(getAppSchemeParam());
        // state, registration_type, callback and client_id are copied from the SSO URL's query
        // only when it has at least one parameter.
        Map<String, String> params = QueryParser.parseQuery(url);
        if (params != null && params.size() != 0) {
            builder.append("&state=").append(params.get("state"));
            builder.append("&registration_type=").append(params.get("registration_type"));
            String callback = params.get("callback");
            // A callback containing '/' is taken as raw and encoded; one without a slash is
            // appended as parsed.
            if (callback != null && callback.contains("/")) {
                callback = UrlUtil.urlEncode(callback, "UTF-8");
            }
            builder.append("&callback=").append(callback);
            builder.append("&client_id=").append(params.get("client_id"));
        }
        return builder.toString();
    }

    /**
     * アプリスキームパラメーターを取得する
     * @return スキーム文字列
     */
    public static String getAppSchemeParam() {
        String appId = Config.APP_ID;
        String schemeSuffix = Config.SCHEME_SUFFIX;
        // Throws IllegalStateException when either config value is null; otherwise, for example,
        // APP_ID "123" with suffix "x" gives "amb123x".
        if (appId == null || schemeSuffix == null) {
            throw new IllegalStateException("cant find in APP_ID or SCHEME_SUFFIX in solvoria.properties.");
        }
        StringBuffer builder = new StringBuffer("amb");
        builder.append(appId).append(schemeSuffix);
        return builder.toString();
    }

    /**
     * 会員登録完了画面であるか
     * @param url 遷移先URL
     * @return Trueは会員登録完了画面
     */
    public static boolean isRegisterCompleteUrl(String url) {
        return url.startsWith(Constants.MELVOZA_REGISTER_COMPLETE_URL);
    }

    /**
     * アカウントの会員登録完了画面であるかどうか
     * @param url 対象URL
     * @return アカウント会員登録完了画面なら True
     */
    public static boolean isAccountsRegisterCompleteUrl(String url) {
        return url.startsWith(Constants.MELVOZA_ACCOUNTS_REGISTER_COMPLETE_URL);
    }

    /**
     * お問い合わせ(メール)であるか
     * @param url 遷移先URL
     * @return Trueはお問い合わせ(メール)
     */
    public static boolean isRegistSpMailto(String url) {
        return url.startsWith("mailto:registsp-3419-amb");
    }

    /**
     * リダイレクトURLかどうかを調べる
     * @param url url
     * @return Trueでリダイレクト先
     */
    public static boolean isRedirectUrl(String url) {
        // Prefix match against the configured redirect URL; REDIRECT_URL is also the callback that
        // buildBridgeUrl sends.
        return url.startsWith(Config.REDIRECT_URL);
    }

    /**
     * CallbackURLかどうかを判定する
     * @param url URL
     * @return Trueでコールバック先URL
     */
    public static boolean isCallbackUrl(String url) {
        // Prefix match against Config.CALLBACK_URL, the value that buildRegisterCallbackUrl
        // embeds.
        return url.startsWith(Config.CALLBACK_URL);
    }

    /**
     * ConnectのCallbackURLかどうかを判定する
     * @param url URL
     * @return Trueでコールバック先URL
     */
    public static boolean isConnectCallbackUrl(String url) {
        // Prefix match against the connect callback URL from Config.
        return url.startsWith(Config.CONNECT_CALLBACK_URL);
    }

    /**
     * InitialURLかどうかを判定する
     * @param url URL
     * @return Trueで初期化コールバック先URL
     */
    public static boolean isInitialUrl(String url) {
        return url.startsWith(Constants.FRONTEND_SERVER_URL + "#initial");
    }

    /**
     * 会員登録した際にユーザーがログイン済みかを判定するAPIのcallback引数値
     * @return Url
     */
    public static String buildRegisterCallbackUrl() {
        // CALLBACK_URL is placed unencoded after "#register?callback=", so it sits inside the URL
        // fragment.
        return Constants.FRONTEND_SERVER_URL
                + "#register"
                + "?callback=" + Config.CALLBACK_URL;
    }

    /**
     * コネクト追加画面のURLを生成する
     * @param client OAuthClient
     * @param IdProvider IDプロバイダ
     * @return Url
     */
    public static String buildConnectAddUrl(Solvoria client, int IdProvider) {
        StringBuilder builder = new StringBuilder();
        builder.append(Constants.DAUTH_SERVER_URL);
        builder.append("connect/add/");
        // Same provider numbering as buildOAuthQuery; an unmapped value leaves the segment empty,
        // giving "connect/add//" + client id.
        switch (IdProvider) {
            case 1: {
                builder.append("melvoza");
                break;
            }
            case 2: {
                builder.append("facebook");
                break;
            }
            case 3: {
                builder.append("twitter");
                break;
            }
            case 4: {
                builder.append("mixi");
                break;
            }
            case 5: {
                builder.append("google");
                break;
            }
            case 6: {
                builder.append("yahoo");
                break;
            }
            case 7: {
               builder.append("rakuten");
               break;
            }
        }

        builder.append("/");

        try {
            // Only the client id segment is URL-encoded; the provider segment is a fixed literal.
            builder.append(URLEncoder.encode(client.getClientId(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }

        return builder.toString();
    }

    /**
     * OauthコールバックURL(melvozaCallbackURL)であるかを判定する
     * @param url urlアドレス
     * @return true:melvoza_callback false それ以外
     */
    static boolean isOauthMelvozaCallback(String url) {
        // http: is rewritten to https: so the check matches the https callback even when
        // FRONTEND_SERVER_URL is configured with http.
        String baseUrl = Constants.FRONTEND_SERVER_URL.replace("http:", "https:");
        return url.startsWith(baseUrl + "oauth/melvoza/callback");
    }

    /**
     * ログアウトURLの生成
     * @return ログアウトURL
     */
    static String buildLogoutUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Constants.FRONTEND_SERVER_URL);
        buffer.append("logout");
        try {
            buffer.append("?callback=");
            // LOGOUT_SUCCESS_URL is encoded so it fits as a single callback parameter value.
            buffer.append(URLEncoder.encode(LOGOUT_SUCCESS_URL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return buffer.toString();
    }

    /**
     * 再認証用URL
     * @return Url
     */
    static String buildReauthUrl() {
        Solvoria client = Solvoria.getInstance();
        // The client id and REAUTH_REDIRECT_URL are appended unencoded, and isReauthRedirect
        // matches this same redirect prefix.
        return Constants.DAUTH_SERVER_URL + "reauth"
                + "?client_id=" + client.getClientId()
                + "&redirect_uri=" + Config.REAUTH_REDIRECT_URL;
    }

    /**
     * 再認証用リダイレクトURL
     * @param url URL
     * @return boolean
     */
    static boolean isReauthRedirect(String url) {
        return url.startsWith(Config.REAUTH_REDIRECT_URL);
    }

}
