package com.solvoria.android.sdk.common;

import java.util.List;

/**
 * The "response" JSON that the sign-in server hands back to the app's scheme after a login in
 * Custom Tabs: the cookies to set and the page to continue on.
 */
class CallbackResponse {

    private List<CallbackCookie> cookies;

    private String location;

    List<CallbackCookie> getCookies() {
        return cookies;
    }

    String getLocation() {
        return location;
    }
}
