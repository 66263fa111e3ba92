package com.solvoria.android.sdk.common;

import android.content.Context;

import com.solvoria.android.sdk.common.exception.UnauthorizedException;

/**
 * Starts the SSO session of the signed-in user: keeps the sign-in server's ticket as the SSO
 * account. Fails when no one is signed in.
 */
class SsoSessionStarter {

    private final Context context;

    SsoSessionStarter(Context context) {
        this.context = context;
    }

    void start(Solvoria client, boolean isResident, long callbackId) {
        if (client.getOAuthToken() == null) {
            client.notifyCallbackFailure(callbackId, new UnauthorizedException("Not logged in."));
            return;
        }
        new SessionSaver(context, client).saveSession();
        client.notifyCallbackSuccess(callbackId, null);
    }
}
