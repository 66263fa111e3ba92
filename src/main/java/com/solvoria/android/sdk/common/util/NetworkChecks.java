package com.solvoria.android.sdk.common.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvoria.android.sdk.common.Config;

/**
 * Device checks the sign-in flow makes: network, the SSO app, the device's accounts.
 */
public class NetworkChecks {

    protected NetworkChecks() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** A network is there and usable (it may still be connecting). */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isAvailable();
    }

    /** A network is connected. */
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** The SSO app (Config.SSO_APP_PACKAGE) is installed. */
    public static boolean isSsoAppAvailable(Context context) {
        if (StringUtil.isBlank(Config.SSO_APP_PACKAGE)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(Config.SSO_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canGetAccounts(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The device's Google accounts (their names are mail addresses). */
    public static Account[] getAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google");
    }
}
