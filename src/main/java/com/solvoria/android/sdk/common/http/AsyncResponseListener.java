package com.solvoria.android.sdk.common.http;

/**
 * Receives the outcome of an asynchronous API request on the main thread.
 */
public interface AsyncResponseListener {

    void onSuccess(Object result, Response response);

    void onFailure(HttpRequestException e);
}
