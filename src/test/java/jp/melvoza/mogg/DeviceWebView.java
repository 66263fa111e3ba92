package jp.melvoza.mogg;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A device's WebView in one point that Robolectric's lacks: a javascript: URL runs in the page and
 * leaves the page's URL (getUrl) as it was. Robolectric's WebView takes it as the new URL.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    private String page;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        if (!url.startsWith("javascript:")) {
            page = url;
        }
        super.loadUrl(url, headers);
    }

    @Override
    @Implementation
    protected String getUrl() {
        String url = super.getUrl();
        return url != null && url.startsWith("javascript:") ? page : url;
    }
}
