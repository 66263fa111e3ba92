package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;

import java.util.Map;

/**
 * The SDK's facade. SKELETON: the signatures that the game base calls; the SDK issue completes it.
 */
public class Solvoria {

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(SolvoriaException e);
    }

    /** Calls the SDK makes to its own servers for the app. */
    public interface InternalApi {
        void graphMe(AsyncResponseListener listener);

        void checkReauth(AsyncResponseListener listener);
    }

    private static Solvoria instance;

    private final Context context;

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
        throw new UnsupportedOperationException("SDK issue");
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent") + " SolvoriaSDK/" + getSdkVersion();
    }

    public static String getSdkVersion() {
        return "1.0";
    }

    public static boolean onNewIntent(Activity activity, Intent intent) {
        throw new UnsupportedOperationException("SDK issue");
    }

    public Solvoria addParameter(Map<String, String> parameters) {
        throw new UnsupportedOperationException("SDK issue");
    }

    public void login(FragmentManager fragmentManager, Callback<Result> callback) {
        throw new UnsupportedOperationException("SDK issue");
    }

    public void logout(FragmentManager fragmentManager, Callback<Void> callback) {
        throw new UnsupportedOperationException("SDK issue");
    }

    public String getLoginUserId() {
        throw new UnsupportedOperationException("SDK issue");
    }

    public String getClientId() {
        throw new UnsupportedOperationException("SDK issue");
    }

    public void setBasicAuthorize(String host, int port, String realm, String user, String password) {
        throw new UnsupportedOperationException("SDK issue");
    }
}
