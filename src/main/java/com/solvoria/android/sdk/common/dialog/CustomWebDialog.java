package com.solvoria.android.sdk.common.dialog;

import android.content.Context;

/**
 * Lets the app supply its own WebDialog (e.g. another look) for the SDK's login and connect
 * dialogs; null means the SDK's WebDialog.
 */
public interface CustomWebDialog {

    WebDialog create(Context context);
}
