package com.solvoria.android.sdk.common.exception;

/**
 * A sign-in dialog was asked for while another SDK dialog is open.
 */
public class ConflictAuthorizationException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public ConflictAuthorizationException(String message) {
        super(message);
    }
}
