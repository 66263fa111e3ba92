package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.util.CookieUtil;

import org.apache.http.cookie.Cookie;

/**
 * The SSO account: the sign-in server's session ticket (cookie Constants.TICKET_COOKIE_NAME),
 * kept after a login so that a later login dialog can send it again even when the WebView's
 * cookies were cleared.
 */
class SessionSaver {

    private final Context context;

    private final SharedPreferences preferences;

    SessionSaver(Context context, Solvoria client) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("solvoria_session_" + client.getClientId(),
                Context.MODE_PRIVATE);
    }

    boolean hasSsoAccount() {
        return !TextUtils.isEmpty(getTicket());
    }

    String getTicket() {
        return preferences.getString("ticket", null);
    }

    /** Keeps the ticket cookie that the sign-in server has set, if any. */
    void saveSession() {
        for (Cookie cookie : CookieUtil.getCookies(context, Constants.DAUTH_SERVER_URL)) {
            if (Constants.TICKET_COOKIE_NAME.equals(cookie.getName()) && !TextUtils.isEmpty(cookie.getValue())) {
                preferences.edit().putString("ticket", cookie.getValue()).apply();
            }
        }
    }

    /** After the token changed: the server's session may have changed too. */
    void update() {
        saveSession();
    }

    void clear() {
        preferences.edit().clear().apply();
    }
}
