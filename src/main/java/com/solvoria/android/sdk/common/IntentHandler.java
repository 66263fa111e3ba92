package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.util.QueryParser;

import java.util.Map;

/**
 * Intents that come back from outside the SDK's dialogs (the "intermediate screen"): an SSO app
 * returning to the app's scheme (UrlBuilder.getAppSchemeParam) with a token replaces the stored
 * token.
 */
class IntentHandler {

    IntentHandler(Context context) {
    }

    boolean handleIntent(FragmentActivity activity, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !Config.SSO_ENABLE || !UrlBuilder.getAppSchemeParam().equals(uri.getScheme())) {
            return false;
        }
        Map<String, String> params = QueryParser.parseParams(uri.toString());
        if (params.get("access_token") == null) {
            return false;
        }
        Solvoria.getInstance().getOAuthLogic().updateOAuthToken(params.get("access_token"),
                params.get("refresh_token"), params.get("expires_in"));
        return true;
    }
}
