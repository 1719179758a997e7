/*
 * Applies one fixed set of WebView settings. It turns on JavaScript and DOM storage, bypasses the
 * HTTP cache, turns off zoom and fits pages with a wide viewport. It puts the app cache in the
 * app's cache folder, allows file access, pins text zoom at 100, appends a marker to the default
 * user agent and blocks mixed content where the platform supports it.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class WebViewConfigurator {
    public static void configure(Activity activity, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // LOAD_NO_CACHE makes every page load go to the network instead of using cached responses.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCachePath(activity.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        // 开启 Application Caches 功能
        webSettings.setAppCacheEnabled(true);
        // 字体大小
        webSettings.setTextZoom(100);
        // 设置UA
        String userAgent = webSettings.getUserAgentString() + ";taskwall-ad-android";
        // Keeps the platform's own user agent and adds the marker after a semicolon.
        webSettings.setUserAgentString(userAgent);
        //HTTPS页面不加载HTTP资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21. Older versions keep the platform
            // default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }
}
