package com.duoyou.task.sdk;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.AdSdkImpl;
import unnamed.UrlBuilder;
import unnamed.WebViewConfigurator;

/**
 * The task list page, to embed in a host's own screen.
 */
public class WebViewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            AdSdkImpl.getInstance().userId = arguments.getString("userId");
            AdSdkImpl.getInstance().taskType = arguments.getInt("taskType");
        }
        WebView webView = new WebView(getActivity());
        WebViewConfigurator.configure(getActivity(), webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(UrlBuilder.appendParams(getActivity(), "https://h5.taskwall.example/home"));
        return webView;
    }
}
