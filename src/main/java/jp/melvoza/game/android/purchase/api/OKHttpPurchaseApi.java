/*
 * Sends a JSON POST with OkHttp in the background and hands the outcome to an AHGPurchaseListener
 * as an array of PurchaseApiResponse on the Android main thread. okhttpPOST builds the request
 * from a body and a header map, and executeRequest builds a new client per call and enqueues it.
 * The OkHttp callback turns a transport failure, a null response or the response body into a
 * JSONArray. parseResponse then maps each array element to a PurchaseApiResponse, with a
 * one-element error when no array could be built. Each path that reaches a non-null listener posts
 * through callWithHandler, so the listener never runs on OkHttp's thread.
 */
package jp.melvoza.game.android.purchase.api;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.Map;

import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.StatusCode;
import jp.melvoza.game.android.purchase.log.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends PurchaseApi for its static helpers errorPurchaseApiResponse and createErrorJSONArray;
 * its own members are all static.
 */
public class OKHttpPurchaseApi extends PurchaseApi {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One deferred step, run later on the main thread by callWithHandler.
     */
    protected interface CallBackCommand {
        void execute();
    }

    private static final String TAG = OKHttpPurchaseApi.class.getSimpleName();

    protected static void callWithHandler(final CallBackCommand command) {

        // A Handler bound to the main Looper runs posted work on the main thread. OkHttp delivers
        // enqueue callbacks on its own worker threads, so without this hop the listener would run
        // off the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                command.execute();

            }
        });
    }

    /**
     * bodyJSON must not be null, since its toString() is called before any check. isResponseArray
     * is passed through and decides how the reply body is parsed.
     */
    protected static void okhttpPOST(final String userAgent, @NonNull final String url, final JSONObject bodyJSON,
            Map<String, String> headerMap, final AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback,
            boolean isResponseArray) {

        Logger.d(TAG, "AHG@ debug OKHttpBaseApi okhttpPOST() http POST request: " + url);

        RequestBody body = null;
        if (!TextUtils.isEmpty(bodyJSON.toString())) {
            body = RequestBody.create(JSON, bodyJSON.toString());
        }

        Request request = new Request.Builder().url(url).post(body).build();

        if (headerMap != null) {
            // Headers.of rejects null names and values, so every entry in the header map needs a
            // non-null value. headers() replaces the request's header set with the map's entries.
            request = request.newBuilder().headers(Headers.of(headerMap)).build();
        }

        executeRequest(request, userAgent, callback, isResponseArray);
    }

    protected static void executeRequest(Request request, final String userAgent,
            final AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback,
            final boolean isResponseArray) {

        // The client comes from getOkHttpClientInstance, so each request runs on a client built
        // for it alone.
        OkHttpClient client = getOkHttpClientInstance(userAgent);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                Logger.d(TAG, "AHG@ debugOKHttpPurchaseApi executeRequest() : enqueue Callback() onFailure");

                Crashlytics.getInstance().core.logException(e);

                // On the main thread, the failure becomes status API_INTERNAL_ERROR with the
                // exception text. If createErrorJSONArray returns null, parseResponse still yields
                // a one-element internal error.
                callWithHandler(new CallBackCommand() {

                    @Override
                    public void execute() {
                        if (callback != null) {
                            final int statusCode = StatusCode.API_INTERNAL_ERROR;
                            final String message = e.getMessage();
                            String code =
                                    "OKHttpPurchaseApi executeRequest() : enqueue Callback() onFailure";
                            JSONArray resultArray = createErrorJSONArray(statusCode, message, code);
                            callback.onInternalFinished(parseResponse(resultArray));
                        }

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                Logger.d(TAG, "AHG@ debug OKHttpPurchaseApi executeRequest() : enqueue Callback() onResponse");

                // Guards a null Response, so the listener still hears back with a single
                // internal-error element.
                if (response == null) {

                    Logger.e(TAG,
                            "AHG@ debug OKHttpPurchaseApi executeRequest() : enqueue Callback() onResponse is NULL");

                    Crashlytics.getInstance().core.logException(new NullPointerException());
                    callWithHandler(new CallBackCommand() {

                        @Override
                        public void execute() {
                            if (callback != null) {
                                String message = "OKHttpPurchaseApi executeRequest() : enqueue Callback() onResponse is NULL";
                                callback.onInternalFinished(errorPurchaseApiResponse(message));
                            }

                        }
                    });

                } else {
                    JSONArray resultArray = null;
                    int statusCode = response.code();
                    final String responseString;
                    try {
                        // string() reads the whole body into memory. An IOException here is routed
                        // through onFailure, which reports it and posts to the listener, so
                        // nothing below runs.
                        responseString = response.body().string();
                    } catch (IOException e) {
                        // the connection broke while the body was read: a transport failure
                        onFailure(call, e);
                        return;
                    }

                    // wrap jsonArray result
                    try {
                        // For array endpoints the whole body must be a JSON array. A body holding
                        // a single error object makes JSONArray throw, and the result becomes an
                        // internal error.
                        if (isResponseArray) {
                            resultArray = new JSONArray(responseString);
                        } else {
                            resultArray = new JSONArray();
                            // Non-array endpoints always get an array. Statuses 200 to 499 wrap
                            // the body object at index 0, and 500 and above get a built object
                            // holding the status. A status under 200 leaves the array empty, so
                            // the listener receives zero elements. Example: a 404 whose body is an
                            // object yields one element, and a 503 yields one element with status
                            // 503.
                            if (statusCode >= 200 && statusCode < 500) {
                                resultArray.put(0, new JSONObject(responseString));
                            } else if (statusCode >= 500) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("status", statusCode);
                                jsonObject.put("message", response);
                                resultArray.put(0, jsonObject);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.e(TAG, "doInBackground() : JSONException Occured."+ " : " + e.getMessage(), e);
                        Crashlytics.getInstance().core.logException(e);
                        // a body that is no JSON (an error page) is an internal error, as for the arrays
                        resultArray = null;
                    } catch (NullPointerException e) {
                        // After a NullPointerException, resultArray keeps whatever was assigned
                        // before the throw. If nothing was assigned it is null, and parseResponse
                        // then substitutes the internal error.
                        Logger.e(TAG, "doInBackground() : NullPointerException Occured."+ " : " + e.getMessage(), e);
                        Crashlytics.getInstance().core.logException(e);
                    }
                    // Copied into a final local so the anonymous command can capture it.
                    final JSONArray result = resultArray;
                    if (callback != null) {
                        callWithHandler(new CallBackCommand() {
                            @Override
                            public void execute() {
                        callback.onInternalFinished(parseResponse(result));
                            }
                        });
                    }
                }
            }
        });
    }

    private static OkHttpClient getOkHttpClientInstance(String userAgent) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With redirects off, a 3xx reply reaches onResponse as is and falls into the 200 to 499
        // branch.
        builder.followRedirects(false);

        builder.addInterceptor(new OKHttpInterceptor(userAgent));

        return builder.build();
    }

    /**
     * A null array yields one API_INTERNAL_ERROR element. Otherwise the result has one entry per
     * array element. An element that is not a JSON object becomes status HTTP_OTHER_ERROR with the
     * exception text, while the other elements still parse. Example: an array holding an object
     * and then the number 5 gives two responses, the second with status 999.
     */
    private static PurchaseApiResponse[] parseResponse(JSONArray resultArray) {
        PurchaseApiResponse[] result;
        if (resultArray != null) {
            result = new PurchaseApiResponse[resultArray.length()];
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject json;
                try {
                    json = resultArray.getJSONObject(i);
                    result[i] = new PurchaseApiResponse(json);
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    Crashlytics.getInstance().core.logException(e);
                    result[i] = new PurchaseApiResponse();
                    result[i].setStatus(StatusCode.HTTP_OTHER_ERROR);
                    result[i].setMessage(e.getMessage());
                }
            }
        } else {
            Logger.e(TAG, "NativeApi Result(JSONArray) is Null.");
            result = errorPurchaseApiResponse("NativeApi Result(JSONArray) is Null.");
        }

        // Each response is logged only when Logger reports debug mode.
        if (Logger.isDebug()) {
            int len = result.length;
            for (int i = 0; i < len; i++) {
                PurchaseApiResponse res = result[i];
                Logger.d(TAG, res.toString());
            }
        }
        return result;
    }
}
