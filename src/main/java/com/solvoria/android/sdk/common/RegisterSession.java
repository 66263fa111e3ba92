package com.solvoria.android.sdk.common;

/**
 * A dialog in which a member registration runs; told when the registration is complete.
 */
interface RegisterSession {

    void finish();
}
