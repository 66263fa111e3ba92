package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.solvoria.android.sdk.common.dto.ReauthSessionStatus;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.http.ApiExecutor;
import com.solvoria.android.sdk.common.http.ApiRequest;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.http.json.JsonParser;
import com.solvoria.android.sdk.graph.Graph;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SDK's facade (the "OAuthClient"): login and logout, the stored token and user id (through
 * LoginDialogLogic), and the callbacks of the running flows, kept by id and called on the main
 * thread.
 */
public class Solvoria {

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(SolvoriaException e);
    }

    /** Calls the SDK makes to its own servers for the app, with the stored token. */
    public static final class InternalApi {

        private InternalApi() {
        }

        /** The signed-in user (GraphObject id, name); fails with the HTTP status (401: no valid token). */
        public void graphMe(AsyncResponseListener listener) {
            Graph.api().user().me(listener);
        }

        /** The re-auth status (ReauthSessionStatus). */
        public void checkReauth(AsyncResponseListener listener) {
            Solvoria client = getInstance();
            ApiRequest request = ApiRequest.build(Constants.DAUTH_SERVER_URL + "reauth/status?client_id="
                    + client.getClientId())
                    .header("User-Agent", HttpHeader.getValueUserAgent())
                    .header("Authorization", HttpHeader.getValueAuthorize(client))
                    .create();
            ApiExecutor.executeAsync(request, new JsonParser(), ReauthSessionStatus.class, listener);
        }
    }

    private static final InternalApi INTERNAL_API = new InternalApi();

    private static Solvoria instance;

    private final Context context;

    private final Map<Long, Callback<?>> callbacks = new ConcurrentHashMap<Long, Callback<?>>();

    private final AtomicLong lastCallbackId = new AtomicLong();

    /** Extra authorize parameters for the next login (addParameter). */
    private final Map<String, String> parameters = new HashMap<String, String>();

    private LoginDialogLogic oAuthLogic;

    private Solvoria(Context context) {
        this.context = context;
    }

    public static synchronized void create(Context context) {
        instance = new Solvoria(context.getApplicationContext());
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static synchronized Solvoria getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Solvoria.create has not been called.");
        }
        return instance;
    }

    public static Solvoria oAuth() {
        return getInstance();
    }

    public static InternalApi internalApi() {
        return INTERNAL_API;
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent") + " SolvoriaSDK/" + getSdkVersion();
    }

    public static String getSdkVersion() {
        return "1.0";
    }

    static void showToast(final String message) {
        final Context context = getInstance().context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * To be called from the host activity's onNewIntent (sign-in pages return to the app there).
     * @return true when the SDK handled the intent
     */
    public static boolean onNewIntent(Activity activity, Intent intent) {
        return activity instanceof FragmentActivity
                && getInstance().getOAuthLogic().handleIntent((FragmentActivity) activity, intent);
    }

    /** Adds authorize parameters to the next login. */
    public Solvoria addParameter(Map<String, String> parameters) {
        synchronized (this.parameters) {
            this.parameters.putAll(parameters);
        }
        return this;
    }

    /**
     * Shows the login dialog. Fails with ConflictAuthorizationException while another SDK dialog
     * is open, with CancelAuthorizationException when the user closes it.
     */
    public void login(FragmentManager fragmentManager, Callback<Result> callback) {
        Map<String, String> query;
        synchronized (parameters) {
            query = new HashMap<String, String>(parameters);
            parameters.clear();
        }
        getOAuthLogic().showLoginDialog(this, 0, fragmentManager, register(callback), null, query, true, false);
    }

    /**
     * Forgets the stored token, user id and session data, and tells the sign-in server (logout
     * URL, with the token). Fails with SolvoriaHttpException when the server could not be told;
     * the local data is cleared either way.
     */
    public void logout(FragmentManager fragmentManager, Callback<Void> callback) {
        final long callbackId = register(callback);
        ApiRequest request = ApiRequest.build(UrlBuilder.buildLogoutUrl())
                .header("User-Agent", HttpHeader.getValueUserAgent())
                .header("Authorization", HttpHeader.getValueAuthorize(this))
                .create();
        getOAuthLogic().clearSavedData(this);
        ApiExecutor.executeAsync(request, null, null, new AsyncResponseListener() {
            @Override
            public void onSuccess(Object result, Response response) {
                notifyCallbackSuccess(callbackId, null);
            }

            @Override
            public void onFailure(HttpRequestException e) {
                notifyCallbackFailure(callbackId, new SolvoriaHttpException(e));
            }
        });
    }

    /** @return the signed-in user's id, or null */
    public String getLoginUserId() {
        return getOAuthLogic().loadLoginUserId(this);
    }

    public String getClientId() {
        return Config.CLIENT_ID;
    }

    String getScope() {
        return Config.SCOPE;
    }

    Context getContext() {
        return context;
    }

    /** Basic authentication for a server behind it, in the WebViews and the SDK's API calls. */
    public void setBasicAuthorize(String host, int port, String realm, String user, String password) {
        getOAuthLogic().setBasicAuthCredentials(host, port, realm, user, password);
    }

    synchronized LoginDialogLogic getOAuthLogic() {
        if (oAuthLogic == null) {
            oAuthLogic = new LoginDialogLogic(context);
        }
        return oAuthLogic;
    }

    void setOAuthToken(OAuthToken token) {
        getOAuthLogic().storeOAuthToken(this, token);
    }

    /** @return the stored token, or null */
    OAuthToken getOAuthToken() {
        return getOAuthLogic().loadOAuthToken(this);
    }

    void deleteOAuthToken() {
        getOAuthLogic().storeOAuthToken(this, null);
    }

    void setLoginUserId(String userId) {
        getOAuthLogic().saveLoginUserId(this, userId);
    }

    private long register(Callback<?> callback) {
        long id = lastCallbackId.incrementAndGet();
        if (callback != null) {
            callbacks.put(id, callback);
        }
        return id;
    }

    /** Reports the flow callbackId's success once (later reports are dropped). */
    @SuppressWarnings("unchecked")
    void notifyCallbackSuccess(long callbackId, final Object result) {
        final Callback<Object> callback = (Callback<Object>) callbacks.remove(callbackId);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    /** Reports the flow callbackId's failure once (later reports are dropped). */
    void notifyCallbackFailure(long callbackId, final SolvoriaException e) {
        final Callback<?> callback = callbacks.remove(callbackId);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
        }
    }
}
