/*
 * Base checked exception, built from a message or a cause, that the SDK's sign-in exceptions
 * extend.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * The SDK's failure, handed to Solvoria.Callback.onFailure.
 */
public class SolvoriaException extends Exception {

    private static final long serialVersionUID = 1L;

    public SolvoriaException(String message) {
        super(message);
    }

    public SolvoriaException(Throwable cause) {
        super(cause);
    }
}
