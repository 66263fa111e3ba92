package com.solvoria.android.sdk.common.exception;

/**
 * A sign-in step needed Chrome (Custom Tabs) and none that can serve it is installed.
 */
public class UnsupportedChromeVersionException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public UnsupportedChromeVersionException(String message) {
        super(message);
    }
}
