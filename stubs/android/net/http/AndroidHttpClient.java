/*
 * Stand-in for android.net.http.AndroidHttpClient (Android's legacy Apache HTTP library, gone from
 * the platform and from every registry): hands each request on to Apache HttpClient 4.5, with the
 * given user agent, the timeouts set in getParams() (HttpConnectionParams) and no redirects, as the
 * platform class did. Plain http only: the Android runtime's own org.apache.http.conn.ssl classes
 * (android-all) shadow HttpClient 4.5's TLS classes, which then fail to load; every server the app
 * is pointed at here is http. Only what the app calls.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AndroidHttpClient {

    private final String userAgent;
    private final HttpParams params = new BasicHttpParams();
    private final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
            RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
    private CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return params;
    }

    public synchronized HttpResponse execute(HttpUriRequest request) throws IOException {
        if (client == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                    .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                    .setRedirectsEnabled(false)
                    .build();
            client = HttpClientBuilder.create().setUserAgent(userAgent).setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(config).build();
        }
        return client.execute(request);
    }

    public PoolingHttpClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public void close() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        connectionManager.shutdown();
    }
}
