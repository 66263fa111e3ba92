package com.solvoria.android.sdk.common.exception;

/**
 * The user closed a sign-in dialog before it finished.
 */
public class CancelAuthorizationException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public CancelAuthorizationException(String message) {
        super(message);
    }
}
