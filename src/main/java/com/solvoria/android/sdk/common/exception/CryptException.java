package com.solvoria.android.sdk.common.exception;

/**
 * Encryption or decryption of stored data failed.
 */
public class CryptException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptException(Throwable cause) {
        super(cause);
    }
}
