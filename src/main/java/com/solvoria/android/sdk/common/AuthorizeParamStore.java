package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The query and fragment of the last authorize URL, for rebuilding it after a Google login in
 * Custom Tabs.
 */
class AuthorizeParamStore {

    private final SharedPreferences preferences;

    AuthorizeParamStore(Context context) {
        preferences = context.getSharedPreferences("solvoria_authorize", Context.MODE_PRIVATE);
    }

    void saveQuery(String query) {
        preferences.edit().putString("query", query).apply();
    }

    void saveFragment(String fragment) {
        preferences.edit().putString("fragment", fragment).apply();
    }

    String loadQuery() {
        return preferences.getString("query", null);
    }

    String loadFragment() {
        return preferences.getString("fragment", null);
    }
}
