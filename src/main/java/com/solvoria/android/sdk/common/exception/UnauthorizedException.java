package com.solvoria.android.sdk.common.exception;

/**
 * The sign-in server gave no usable token or user for the request.
 */
public class UnauthorizedException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
