package jp.melvoza.game.android.purchase.api;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the app's user agent on each purchase server request (the request's own headers are replaced
 * by the API headers, so it is added here).
 */
class OKHttpInterceptor implements Interceptor {

    private final String userAgent;

    OKHttpInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!TextUtils.isEmpty(userAgent)) {
            request = request.newBuilder().header("User-Agent", userAgent).build();
        }
        return chain.proceed(request);
    }
}
