/*
 * Provides the HTTP plumbing that API subclasses such as GameCommonApi build on: an asynchronous
 * GET and an asynchronous POST that run through AndroidHttpClient inside an AsyncTask, and a
 * synchronous GET that runs on the caller's thread. Every request creates its own client, sets
 * 15-second connect and read timeouts, adds at most one header when the key is not blank, and
 * closes the client once the response has been read. Results reach the caller only through a
 * BaseApiCallbackString. The async methods report -1 and a null body for a blank URL or a missing
 * response; the sync method reports 0 instead.
 */
package jp.melvoza.game.android.ahg.api;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.solvoria.android.sdk.common.util.StringUtil;

import java.io.IOException;

import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Webサーバ通信に関わるAPIクラスが継承するクラスです。 Webサーバとの通信に関わるメソッド・クラスのみを定義する。 URL生成等クライアントサイド内で完結する内容は本クラスに定義しない。
 */
public class BaseApi {
    
    /**
     * Androidアプリ内でのCallback文字列型
     */
    protected interface BaseApiCallbackString {
        /**
         * In the async methods, statusCode is -1 when no HTTP status was obtained, and
         * responseString is null whenever the body could not be read, including for any status of
         * 300 or more.
         */
        void onFinish(int statusCode, String responseString);
    }

    /**
     * Androidアプリ内でのCallbackJSON型
     */
    protected interface BaseApiCallbackJSON {
        /**
         * Used by subclasses to return a parsed body; in GameCommonApi the JSON is null when the
         * status was not 200 or the body did not parse.
         */
        void onFinish(int statusCode, JSONObject responseJson);
    }

    /**
     * 引数で渡されたURLに、GETのパラメータを追加する
     * 
     * @param url
     *            追加対象URL
     * @param name
     *            追加パラメータ名
     * @param value
     *            追加パラメータ値
     * @return 引数で渡されたURLにGETパラメータを追加したURL文字列
     */
    protected /* SyncMethod */static String addParamToUrl(String url, String name, String value) {
        return Util.addParamToUrl(url, name, value);
    }

    /**
     * Internetへhttp GET通信を行う<br>
     * httpレスポンスコードとhttpレスポンス本文をBaseApiCallbackStringに引数に渡すコールバックを実行する。<br>
     * 非同期処理<br>
     * エラー発生時等は、callbackを実行しただけで、何もしない（留意する。）
     * 
     * @param userAgent
     * @param url
     *            httpリクエストを送るURL
     * @param headerKey
     *            ヘッダキー
     * @param headerValue
     *            ヘッダヴァリュー
     * @param callback
     *            httpレスポンスコードとhttpレスポンス本文を受け取って実行するコールバック
     */
    protected /* AsyncMethod */static void getHttpGETResponse(String userAgent, String url, String headerKey,
            String headerValue, BaseApiCallbackString callback) {
        // ヘッダ値はセッションID等の秘匿情報のためログに出さない
        LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() http GET request: " + url + " header[" + headerKey + "]");

        HttpGet httpget = null;
        try {
            // A blank URL is turned into an exception so it takes the same catch path as a URL the
            // HttpGet constructor rejects. Both end in onFinish(-1, null), called synchronously on
            // the calling thread before any task starts.
            if (StringUtil.isBlank(url)) {
                throw new Exception();
            }
            httpget = new HttpGet(url);
            if (StringUtil.isNotBlank(headerKey)) {
                httpget.addHeader(headerKey, headerValue);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFinish(-1, null);
            }
            e.printStackTrace();
            return;
        }

        final BaseApiCallbackString fCallback = callback;
        // The client is created on the calling thread but used and closed only in doInBackground;
        // with a new client per request, nothing is shared between calls.
        final AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance(userAgent);

        // onPostExecute, and therefore the callback, runs on the main thread. The task result is
        // the Response holder below, so status and body are copied out while the connection is
        // still open.
        new AsyncTask<HttpUriRequest, Void, Response>() {
            @Override
            protected Response doInBackground(HttpUriRequest... request) {
                LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask doInBackground() START");

                HttpResponse response = null;
                Response result = null;

                HttpParams httpParams = androidHttpClient.getParams();
                // Values are in milliseconds: 15000 allows 15 seconds to connect and 15 seconds of
                // socket inactivity while reading.
                HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                HttpConnectionParams.setSoTimeout(httpParams, 15000);

                try {
                    // An IOException leaves response null, which yields a null result and a -1
                    // callback.
                    response = androidHttpClient.execute(request[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response != null) {
                    result = new Response();
                    result.statusCode = response.getStatusLine().getStatusCode();
                    try {
                        // Reading the body into a String here, before the client is closed below,
                        // is what lets onPostExecute use it. A status of 300 or more throws
                        // instead, so for example a 500 gives statusCode 500 and a null
                        // responseString.
                        result.responseString = new BasicResponseHandler().handleResponse(response);
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                        // If we have an error status code such as 404, we get an
                        // exception
                        // instead of a null response but the status code gets
                        // set.
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // close
                androidHttpClient.getConnectionManager().shutdown();
                // Closing here works because the status and body have already been copied into
                // result.
                androidHttpClient.close();

                return result;
            }

            @Override
            protected void onPostExecute(Response result) {
                LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask onPostExecute() START");
                // A null result means the request itself failed; -1 lets callers tell this apart
                // from any real HTTP status.
                if (result == null) {
                    LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask onPostExecute() response is NULL");
                    // response is null
                    if (fCallback != null) {
                        fCallback.onFinish(-1, null);
                    }
                } else {
                    // response not null
                    if (fCallback != null) {
                        // The callback runs before the length is logged, so an exception thrown
                        // from the callback skips that log line.
                        fCallback.onFinish(result.statusCode, result.responseString);
                        // レスポンス本文はトークン等を含むため長さのみ出力
                        LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() http response length: "
                                + (result.responseString == null ? 0 : result.responseString.length()));
                    }
                }
            }
        }.execute(httpget);
    }

    /**
     * Carries the status and body from the background thread to onPostExecute; statusCode stays 0
     * and responseString stays null until they are set.
     */
    static class Response {
        int statusCode;
        String responseString;
    }

    /**
     * Internetへhttp POST通信を行う<br>
     * httpレスポンスコードとhttpレスポンス本文をBaseApiCallbackStringに引数に渡すコールバックを実行する。<br>
     * 非同期処理<br>
     * エラー発生時等は、callbackを実行しただけで、何もしない（留意する。）
     * 
     * @param userAgent
     * @param url
     *            httpリクエストを送るURL
     * @param headerKey
     *            ヘッダーKey
     * @param headerValue
     *            ヘッダーValue
     * @param callback
     *            httpレスポンスコードとhttpレスポンス本文を受け取って実行するコールバック
     */
    protected /* AsyncMethod */static void getHttpPOSTResponse(String userAgent, String url, String headerKey,
            String headerValue, BaseApiCallbackString callback) {
        // ヘッダ値はセッションID等の秘匿情報のためログに出さない
        LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() http POST request: " + url + " header[" + headerKey + "]");

        HttpPost httppost;
        try {
            // Same blank-URL handling as the GET variant: a synchronous onFinish(-1, null) and no
            // task started.
            if (StringUtil.isBlank(url)) {
                throw new Exception();
            }
            httppost = new HttpPost(url);
            if (StringUtil.isNotBlank(headerKey)) {
                httppost.addHeader(headerKey, headerValue);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFinish(-1, null);
            }
            e.printStackTrace();
            return;
        }

        final BaseApiCallbackString fCallback = callback;
        // Unlike the GET variant, this client stays open until onPostExecute, where it is closed;
        // the body is read into memory in doInBackground.
        final AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance(userAgent);

        // This task returns the raw HttpResponse, so the status and body are read on the main
        // thread in onPostExecute, from the copy buffered in doInBackground.
        new AsyncTask<HttpUriRequest, Void, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(HttpUriRequest... request) {
                LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() : AsyncTask doInBackground() START");
                HttpResponse response = null;

                HttpParams httpParams = androidHttpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                HttpConnectionParams.setSoTimeout(httpParams, 15000);

                try {
                    response = androidHttpClient.execute(request[0]);
                    if (response.getEntity() != null) {
                        // read off the network here: onPostExecute runs on the main thread
                        response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    }
                } catch (IOException e) {
                    // Reset to null so a failure while buffering, after execute succeeded, is
                    // reported as no response and not as a partly read one.
                    response = null;
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(HttpResponse response) {
                LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() : AsyncTask onPostExecute() START");
                if (response == null) {
                    LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() : AsyncTask onPostExecute() response is NULL");
                    // response is null
                    androidHttpClient.getConnectionManager().shutdown();
                    // On both the failure and the success branch, the client is closed before the
                    // callback is invoked.
                    androidHttpClient.close();

                    if (fCallback != null) {
                        fCallback.onFinish(-1, null);
                    }
                } else {
                    // response not null
                    int statusCode = 0;
                    String responseString = null;

                    // The status is kept even when handleResponse fails below, so the callback can
                    // receive a real code such as 404 with a null body.
                    statusCode = response.getStatusLine().getStatusCode();
                    try {
                        // The body is already in memory. A non-2xx status throws
                        // HttpResponseException, leaving responseString null while statusCode is
                        // kept.
                        responseString = new BasicResponseHandler().handleResponse(response);
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // close
                    androidHttpClient.getConnectionManager().shutdown();
                    androidHttpClient.close();

                    if (fCallback != null) {
                        // As in the GET variant, the length is logged only after the callback
                        // returns and only when a callback was given.
                        fCallback.onFinish(statusCode, responseString);
                        // レスポンス本文はトークン等を含むため長さのみ出力
                        LogUtil.d("AHG@ debug BaseApi getHttpPOSTResponse() http response length: "
                                + (responseString == null ? 0 : responseString.length()));
                    }
                }
            }
        }.execute(httppost);
    }

    /**
     * webからデータを取得する同期版のメソッド。
     * 
     * @param userAgent
     *            user agent に設定する文字列
     * @param url
     *            データ取得先のURL
     * @param headerKey
     *            ヘッダーへ渡すデータの key
     * @param headerValue
     *            ヘッダーへ渡すデータの value
     * @param callback
     */
    protected static void getHttpGETResponseSync(String userAgent, String url, String headerKey, String headerValue,
            final BaseApiCallbackString callback) {
        // ヘッダ値はセッションID等の秘匿情報のためログに出さない
        LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() http GET request: " + url + " header[" + headerKey + "]");

        HttpGet httpget = null;

        try {
            // Unlike the async methods, this path calls callback without a null check, so callback
            // must be non-null; a bad URL is reported as 0 rather than -1.
            if (StringUtil.isBlank(url)) {
                throw new Exception();
            }

            httpget = new HttpGet(url);

            if (StringUtil.isNotBlank(headerKey)) {
                httpget.addHeader(headerKey, headerValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
            callback.onFinish(0, null);
            return;
        }

        HttpResponse response = null;

        // Everything from here runs and blocks on the caller's thread for up to the timeouts, so
        // this method belongs on a background thread.
        final AndroidHttpClient androidHttpClient = AndroidHttpClient.newInstance(userAgent);

        LogUtil.d("AHG@ debug BaseApi getHttpGETResponse() : AsyncTask doInBackground() START");

        HttpParams httpParams = androidHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);

        try {
            response = androidHttpClient.execute(httpget);
            // handleResponse throws HttpResponseException, an IOException subclass, for any status
            // of 300 or more. The catch below then reports 0 and the exception message instead of
            // the real status.
            callback.onFinish(response.getStatusLine().getStatusCode(), new BasicResponseHandler()
                    .handleResponse(response));
        } catch (IOException e) {
            LogUtil.e("AHG@ debug BaseApi getHttpGETResponseSync() : Exception", e);
            // e.getMessage() may be null, so callers cannot rely on a text in this case.
            callback.onFinish(0, e.getMessage());
        } finally {
            // close
            androidHttpClient.getConnectionManager().shutdown();
            // The finally block closes the client on every path, including when the callback
            // itself throws.
            androidHttpClient.close();
        }

    }

}
