package com.fenvirix.appunion.sdk.video;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the native ads' web overlay.
 */
public class MyWebView extends WebView {
    public MyWebView(Context context) {
        super(context);
    }
}
