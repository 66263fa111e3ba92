package com.solvoria.android.sdk.common.exception;

import com.solvoria.android.sdk.common.http.HttpRequestException;

/**
 * A failed request to a sign-in server, as a SolvoriaException; the HttpRequestException (with its status) is the cause.
 */
public class SolvoriaHttpException extends SolvoriaException {

    private static final long serialVersionUID = 1L;

    public SolvoriaHttpException(HttpRequestException cause) {
        super(cause);
    }
}
