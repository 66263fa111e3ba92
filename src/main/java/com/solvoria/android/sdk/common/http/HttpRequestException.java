package com.solvoria.android.sdk.common.http;

/**
 * A failed HTTP request: the server's status code, or 0 when no response came (the message then
 * names the cause, e.g. "SSLHandshakeException").
 */
public class HttpRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public HttpRequestException() {
        this(0, null);
    }

    public HttpRequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
