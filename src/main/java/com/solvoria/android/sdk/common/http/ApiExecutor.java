/*
 * Runs requests with HttpURLConnection's default GET on a shared thread pool, and turns each error
 * into one HttpRequestException. executeAsync wraps the blocking execute and can parse a success
 * body with JsonParser. execute applies the request's headers, then a Basic credential stored by
 * setBasicAuthorize for the URL's host and port. That credential map is static and shared by every
 * request, so setBasicAuthorize must run before the requests that need it.
 */
package com.solvoria.android.sdk.common.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.solvoria.android.sdk.common.http.json.JsonParser;
import com.solvoria.android.sdk.common.util.AmLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

/**
 * Runs ApiRequests on a background thread (HttpURLConnection) and reports on the main thread.
 * A 2xx response succeeds with its body parsed into the asked type; any other status, or no
 * response, fails with HttpRequestException.
 */
public final class ApiExecutor {

    private static final String TAG = ApiExecutor.class.getSimpleName();

    /** "host:port" → Authorization value, for servers behind Basic authentication. */
    private static final Map<String, String> basicAuthorizations = new ConcurrentHashMap<String, String>();

    /**
     * Threads are created as requests arrive and idle ones are reused; each is a daemon named
     * solvoria-api.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "solvoria-api");
            t.setDaemon(true);
            return t;
        }
    });

    private ApiExecutor() {
    }

    public static void setBasicAuthorize(String host, int port, String user, String password) {
        // NO_WRAP keeps the Base64 text on one line, because a line break would corrupt the
        // header. The key matches execute's lookup, for example host:443.
        String credentials = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
        basicAuthorizations.put(host + ":" + port, "Basic " + credentials);
    }

    /**
     * @param parser     reads a 2xx body into resultType; with null the result is null
     * @param resultType the class of the result handed to onSuccess
     */
    public static void executeAsync(final ApiRequest request, final JsonParser parser, final Class<?> resultType,
                                    final AsyncResponseListener listener) {
        // The handler is bound to the main looper whatever thread calls, so listeners always run
        // on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                Object result = null;
                HttpRequestException failure = null;
                try {
                    response = execute(request);
                    // With a null parser or type, as logout passes, a success carries a null
                    // result.
                    if (parser != null && resultType != null) {
                        result = parser.parse(response.getBody(), resultType);
                    }
                } catch (HttpRequestException e) {
                    failure = e;
                } catch (Exception e) {
                    AmLog.e(TAG, e);
                    failure = new HttpRequestException(response == null ? 0 : response.getStatusCode(), "unreadable response: " + e);
                }
                final Response finalResponse = response;
                final Object finalResult = result;
                final HttpRequestException finalFailure = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one listener method runs for each request.
                        if (finalFailure != null) {
                            listener.onFailure(finalFailure);
                        } else {
                            listener.onSuccess(finalResult, finalResponse);
                        }
                    }
                });
            }
        });
    }

    static Response execute(ApiRequest request) throws HttpRequestException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(request.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getPort is -1 when the URL has no explicit port, so the scheme default is used: an
            // https URL without a port looks up host:443.
            String basic = basicAuthorizations.get(url.getHost() + ":" + (url.getPort() < 0 ? url.getDefaultPort() : url.getPort()));
            // A request's own Authorization header takes precedence over the registered Basic one.
            if (basic != null && !request.headers.containsKey("Authorization")) {
                connection.setRequestProperty("Authorization", basic);
            }
            int status = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so their body comes from the error stream,
            // which may be null; read turns null into "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String body = read(in);
            AmLog.d(TAG, "GET %s -> %d", request.url, status);
            // Any status outside 2xx fails, including a 3xx such as 304, and the body becomes the
            // message, as with 401.
            if (status < 200 || status >= 300) {
                throw new HttpRequestException(status, body);
            }
            return new Response(status, body);
        } catch (IOException e) {
            // Timeouts, TLS errors and connection errors become status 0, named by the exception
            // class. The HttpRequestException thrown above is not an IOException, so it passes
            // through.
            throw new HttpRequestException(0, e.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
