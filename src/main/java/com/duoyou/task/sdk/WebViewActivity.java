package com.duoyou.task.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AdSdkImpl;
import unnamed.UrlBuilder;
import unnamed.WebViewConfigurator;

/**
 * The task-wall screen: a title bar, set up by AdSdkImpl's title settings, over a WebView.
 */
public class WebViewActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TASK_DETAIL = "is_task_detail";

    private WebView webView;
    private boolean paused;

    public static void start(Context context, String url) {
        start(context, url, false);
    }

    public static void start(Context context, String url, boolean isTaskDetail) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TASK_DETAIL, isTaskDetail);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdSdkImpl sdk = AdSdkImpl.getInstance();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dip2px(12);
        titleBar.setPadding(padding, 0, padding, 0);
        TextView back = new TextView(this);
        back.setText("返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = new TextView(this);
        titleView.setText(sdk.title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        TextView rightView = new TextView(this);
        if (!TextUtils.isEmpty(sdk.rightText)) {
            rightView.setText(sdk.rightText);
            rightView.setOnClickListener(sdk.rightClickListener);
        }
        titleBar.addView(back);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(rightView);
        if (sdk.titleBarColor != -1) {
            titleBar.setBackgroundColor(sdk.titleBarColor);
        }
        if (sdk.titleColor != -1) {
            back.setTextColor(sdk.titleColor);
            titleView.setTextColor(sdk.titleColor);
            rightView.setTextColor(sdk.titleColor);
        }
        if (sdk.isDarkMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(48)));

        webView = new WebView(this);
        WebViewConfigurator.configure(this, webView);
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        webView.loadUrl(UrlBuilder.appendParams(this, getIntent().getStringExtra(EXTRA_URL)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A task's state changes while the user is away doing it, so its detail page reloads.
        if (paused && getIntent().getBooleanExtra(EXTRA_TASK_DETAIL, false)) {
            webView.reload();
        }
        paused = false;
    }

    private int dip2px(int dpValue) {
        return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
    }
}
