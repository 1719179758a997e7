/*
 * Holds one native ad's content and runs its lifecycle. A loader fills the fields through
 * package-private setters, and the host then calls registerView on its container. registerView
 * sends a one-time show report when the container attaches while visible, forwards apk download
 * progress, and sends taps to clickAd. clickAd notifies the interaction listener, sends one click
 * report, then acts by the integer type: download or launch an app, open a full-screen web
 * overlay, open a store page, follow a deep link, or start a mini program. Video creatives go
 * through downloadVideo into a MediaView, and the ready or failed result is replayed to a listener
 * that is set later.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.dmservice.MD5Util;
import com.google.extra.platform.Utils;
import com.libCore.API.R;
import com.fenvirix.appunion.sdk.video.MyWebView;
import com.fenvirix.appunion.sdk.video.VideoViewListener;
import com.fenvirix.appunion.sdk.video.fullscreenplaque.DownLoader;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * describe：元数据
 */
public class NativeData {

    public static final String TypeIMG = "imageMsg";
    public static final String TypeVideo = "videoMsg";
    public static final String TypeMiniVideo = "miniVideo";

    private String TAG = "VigameNativeAd";
    private Context mContext;
    private NativeAd.NativeAdInteractionListener mAdInteractionListener;
    private NativeAd.NativeAdDownloadListener mDownloadListener;

    private String adId;//广告id
    private String param;//服务端返回的参数
    private String adClickReportUrl;//点击上报地址
    private String adShowReportUrl;//展示曝光上报地址

    private String tittle;//标题
    private String desc;//描述内容
    private String iconUrl;//icon
    private Bitmap logoBitmap;//品牌logo
    private String renderType;//渲染方式
    /**
     * Picks the click action in clickAd: 1 launches the installed app or downloads the apk, 2
     * opens the web overlay, 3 starts the mini program, 4 opens the store page, 5 launches an app
     * by openUrl, and 6 follows a deep link. Any other value only notifies the listener and sends
     * the click report.
     */
    private int type;//点击行为类型

    private String buttonDesc;//按钮描述
    private List<String> imgList;//显示的图片素材
    private MediaView mMediaView;//视频素材，如果该字段不为null，则需要在View树中添加该View并展示
    //应用下载下载
    private String apkUrl;
    /**
     * Read differently for each type: a page address for 2, a package name for 4 and 5, a deep
     * link URI for 6, and the mini program original id for 3.
     */
    private String openUrl;
    private String pkgName;//应用的包名
    private boolean isInstalled;//是否安装
    //视频下载资源
    private String videoUrl;
    private NativeAd.NativeAdVideoListener mVideoListener;
    /**
     * This flag and videoDownloadErrorMsg record the video outcome, so setVideoListener can replay
     * it to a listener registered after the outcome arrived.
     */
    private boolean isVideoReady = false;
    private String videoDownloadErrorMsg = null;

    /**
     * Starts true, meaning the show has not yet been reported. The attach handler clears it, so
     * onShow and the show report happen at most once per instance.
     */
    private boolean isShowOnce = true; //是否显示过
    /**
     * Counts taps since the current apk download began. A value of 1 starts the download and any
     * higher value only shows a toast. Success or failure resets it to 0.
     */
    private int clickTime = 0;//点击次数,用于获取apk
    /**
     * True while the click report is still pending. clickAd clears it on the first tap, so later
     * taps run the action without reporting again.
     */
    private boolean reportClicked = true;//点击过一次就不再追加了
    private WebView mWebView;//加载外链的WebView

    public NativeData(Context context) {
        mContext = context;
    }

    /**
     * 获取可展示的内容，添加监听
     */
    public void registerView(final ViewGroup rootView, final NativeAd.NativeAdInteractionListener interactionListener) {
        // The attach handler calls onShow on this field without a null check, so a null
        // interactionListener fails when the container attaches while shown.
        mAdInteractionListener = interactionListener;
        //监听可见性改变
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // isShown needs the view and every ancestor to be visible. Only the attach event
                // runs this check, so a container that is hidden at attach time and becomes
                // visible later sends no report unless it is attached again.
                if (rootView.isShown() && isShowOnce) {
                    mAdInteractionListener.onShow();
                    isShowOnce = false;
                    //开始曝光上报
                    HttpServer.getInstance().report2Server(mContext, getShowReportParam(), new HttpServer.RequestResultListener() {
                        @Override
                        public void onFail(String errorMsg) {
                            Log.i(TAG, "report show failed," + errorMsg);
                        }

                        @Override
                        public void onSuccess(String data) {
                            Log.i(TAG, "Report show success,data:" + data);
                        }
                    });
                } else {
                    Log.i(TAG, "rootView is not visible");
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        //添加进度条监听
        DownLoader.getInstance().setDownloadProgressListener(apkUrl,
                new DownLoader.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        if (mDownloadListener != null) {
                            if (progress == 100) {
                                buttonDesc = "点击安装";
                                mDownloadListener.onDownloadFinish();
                            } else {
                                mDownloadListener.onDownloading(progress);
                            }
                        }
                    }
                });
        //给最外层rootView添加点击事件
        addClickEvent(rootView);
    }

    /**
     * 设置apk的下载监听
     */
    public void setDownLoadListener(NativeAd.NativeAdDownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * 设置视频资源的播放监听
     */
    public void setVideoListener(NativeAd.NativeAdVideoListener videoListener) {
        mVideoListener = videoListener;
        // Replays a result that arrived before this listener was set, so a late listener still
        // learns the video is ready or has failed.
        if (isVideoReady) {
            mVideoListener.onVideoLoaded();
        }
        if (videoDownloadErrorMsg != null)
            mVideoListener.onVideoLoadFailed(videoDownloadErrorMsg);
    }

    /**
     * 主动触发点击
     */
    public void customClickAd() {
        // Takes the same path as a tap, including the one-time click report and the action for the
        // type.
        clickAd();
    }

    /**
     * 销毁广告
     * 不能再使用
     */
    public void destroyAd() {
        // The MediaView is destroyed before its reference is dropped. adId, type, param, the
        // report URLs and the interaction listener are kept.
        if (mMediaView != null)
            mMediaView.destroy();
        tittle = null;
        desc = null;
        iconUrl = null;
        logoBitmap = null;
        buttonDesc = null;
        imgList = null;
        pkgName = null;
        videoUrl = null;
        mVideoListener = null;
        mMediaView = null;
        apkUrl = null;
        openUrl = null;
        mWebView = null;
        mDownloadListener = null;
    }


    //下载视频素材并展示
    void downloadVideo() {
        // The view is created at once, so getMediaView can return it before the file arrives. Any
        // view passed to setMediaView earlier is replaced.
        mMediaView = new MediaView(mContext);
        DownLoader.getInstance().download(mContext, videoUrl, 0, new DownLoader.DownListener() {
            @Override
            public void onDownloadFail(String errorMsg) {
                videoDownloadErrorMsg = errorMsg;
                if (mVideoListener != null)
                    mVideoListener.onVideoLoadFailed(errorMsg);
            }

            @Override
            public void onDownloadSuccess(String path) {
                Log.i(TAG, "Video download finish");
                // destroyAd may null the view while the download is still running. This check
                // stops a destroyed view from being prepared.
                if (mMediaView == null)
                    return;
                mMediaView.prepare(path, new VideoViewListener() {
                    @Override
                    public void onVideoPrepared() {
                        isVideoReady = true;
                        Log.i(TAG, "Video prepared");
                        if (mVideoListener != null)
                            mVideoListener.onVideoLoaded();
                    }

                    @Override
                    public void onVideoDownloadFail() {

                    }

                    @Override
                    public void onVideoStartPlay() {
                        if (mVideoListener != null)
                            mVideoListener.onVideoPlayStart();
                    }

                    @Override
                    public void onVideoDownloaded(String path) {

                    }

                    @Override
                    public void onVideoFinish() {
                        if (mVideoListener != null)
                            mVideoListener.onVideoPlayFinish();
                        // Playback restarts after each finish, so the video loops and each pass
                        // fires the finish and start callbacks again.
                        mMediaView.startVideo();
                    }

                    @Override
                    public void onVideoError(String msg) {
                        if (mVideoListener != null)
                            mVideoListener.onVideoPlayError(msg);
                        Log.i(TAG, "Video download failed,errorMsg:" + msg);
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {

            }
        });
    }

    private void addClickEvent(final ViewGroup rootView) {//这里只触发外层点击事件,子view能否触发外层点击事件需要检查工程代码
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAd();
            }
        });
    }

    /**
     * The listener is notified first, the click report is sent only once, and then the type
     * decides the action.
     */
    private void clickAd() {
        if (mAdInteractionListener != null)
            mAdInteractionListener.onClick();
        if (reportClicked) {
            reportClicked = false;
            //开始点击上报
            HttpServer.getInstance().report2Server(mContext, getClickReportParam(), new HttpServer.RequestResultListener() {
                @Override
                public void onFail(String errorMsg) {
                    Log.i(TAG, "Report click fail,errorMsg=" + errorMsg);
                }

                @Override
                public void onSuccess(String data) {
                    Log.i(TAG, "Report click success,data:" + data);
                }
            });
        }
        switch (type) {
            case 1:
                // isInstalled comes from setInstalled and is not rechecked here. An installed app
                // is launched by pkgName, and openApp ignores null or the host's own package.
                if (isInstalled) {
                    openApp(pkgName);
                    return;
                }
                //下载
                clickTime++;
                // Example: the first tap moves clickTime from 0 to 1 and starts the download. A
                // second tap during the download moves it to 2 and only shows a toast. Success or
                // failure resets it to 0, so the next tap downloads again.
                if (clickTime == 1) {
                    if (mDownloadListener != null)
                        mDownloadListener.onDownloadStart();
                    // The progress listener set in registerView also forwards to
                    // mDownloadListener, so the same download listener can be fed progress and
                    // finish from two paths.
                    DownLoader.getInstance().download(mContext, apkUrl, 1, new DownLoader.DownListener() {
                        @Override
                        public void onDownloadFail(String errorMsg) {
                            clickTime = 0;
                            if (mDownloadListener != null)
                                mDownloadListener.onDownloadFailed(errorMsg);
                        }

                        @Override
                        public void onDownloading(int progress) {
                            if (mDownloadListener != null)
                                mDownloadListener.onDownloading(progress);
                        }

                        @Override
                        public void onDownloadSuccess(String path) {
                            clickTime = 0;
                            if (mDownloadListener != null)
                                mDownloadListener.onDownloadFinish();
                        }
                    });
                } else {
                    Toast.makeText(mContext, "下载中", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                openWeb(openUrl);
                break;
            case 5:
                openApp(openUrl);
                break;
            case 4:
                openMarket(openUrl, null);
                break;
            case 6:
                openDeepLink();
                break;
            case 3:
                openProgram(param, openUrl);
                break;
        }
    }

    //获取webview实例
    private MyWebView getWebView() {

        // Enables JavaScript, DOM storage, wide viewport and multiple windows. File access and
        // content provider access are disabled, and on API 21 and above mixed content is never
        // loaded.
        MyWebView wv = new MyWebView(mContext);
        WebSettings ws = wv.getSettings();
        wv.setVerticalScrollBarEnabled(true);
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setAllowFileAccess(false);
        ws.setAppCacheEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //是否允许在WebView中通过Content URL访问内容Provider的内容
        ws.setAllowContentAccess(false);
        //是否使用概述页面
        ws.setLoadWithOverviewMode(true);
        //是否支持JS打开新窗口
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        //是否自动加载图片
        ws.setLoadsImagesAutomatically(true);
        //设置是否支持多窗口
        ws.setSupportMultipleWindows(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load on any certificate error instead of continuing.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading url:" + url);
                if (TextUtils.isEmpty(url))
                    return false;
                // http and https addresses use the default WebView handling. Other schemes are
                // handed to an ACTION_VIEW intent with the BROWSABLE category, and component and
                // selector are cleared so it resolves by URI alone. NEW_TASK lets a non-Activity
                // context start it. If nothing can handle the URI, the default handling is used.
                if (url.startsWith("http")) {
                    return super.shouldOverrideUrlLoading(webView, url);
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                }
            }
        });
        return wv;
    }

    private int dip2px(int dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Converts dp to px and rounds to nearest. For example, 10 dp at density 2.625 gives 26.25
        // + 0.5 = 26.75, which is cast to 26.
        return (int) (dpValue * scale + 0.5f);
    }

    //承载网页的View,全屏覆盖并带关闭按钮
    private void openWeb(String url) {
        // Each call builds a new WebView and overlay. mWebView holds only the latest one.
        mWebView = getWebView();
        mWebView.loadUrl(url);

        final FrameLayout rootView = new FrameLayout(mContext);
        if (mWebView != null) {
            ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mWebView);
            }
            rootView.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        //添加关闭按钮
        final ImageView closeImg = new ImageView(mContext);
        closeImg.setImageResource(R.drawable.vigame_video_close);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dip2px(28), dip2px(28));
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.topMargin = dip2px(20);
        layoutParams.rightMargin = dip2px(10);
        rootView.addView(closeImg, layoutParams);
        ((Activity) mContext).addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The close handler finds the WebView as child 0 because it was added before the close
        // button.
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing detaches the overlay and destroys its WebView.
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();
                if (viewGroup != null)
                    viewGroup.removeView(rootView);
                ((WebView) rootView.getChildAt(0)).destroy();
            }
        });
    }

    private void openApp(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        // A null package is ignored, and the host's own package is skipped so a tap does not
        // relaunch the host app.
        if (packageName != null && !packageName.equals(mContext.getPackageName())) {

            // This returns null when the package has no launchable activity, and in that case only
            // a log line is written.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Log.i(TAG, "App is not installed");
            }
        }
    }

    //打开微信小程序
    void openProgram(String appId, String originId) {
        // appId comes from param and the original id comes from openUrl. If either is empty, the
        // method logs and returns without sending a request.
        if (TextUtils.isEmpty(appId)) {
            Log.i(TAG, "小程序的appId为空");
            return;
        }
        if (TextUtils.isEmpty(originId)) {
            Log.i(TAG, "小程序的原始Id为空");
            return;
        }
        //检查微信SDK是否存在
        try {
            // If the SDK factory class can't be loaded, the method returns quietly instead of
            // sending the request.
            Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
        } catch (ClassNotFoundException exception) {
            exception.printStackTrace();
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = originId; // 填小程序原始id
        req.miniprogramType = 0;// 可选0-正式版 1-测试版 2-体验版
        api.sendReq(req);
    }

    //打开应用商店
    private boolean openMarket(String pkgName, String marketPkgName) {
        //appPkg是应用的包名
        Uri uri = Uri.parse("market://details?id=" + pkgName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (marketPkgName != null)
            marketIntent.setPackage(marketPkgName);
        try {
            mContext.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //打开deeplink
    private void openDeepLink() {
        // openUrl is the deep link. If parsing or starting the activity throws, param is opened in
        // the web overlay, so for type 6 param serves as the fallback page address.
        try {
            Log.i(TAG, "deepLink:" + openUrl);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(openUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openWeb(param);
        }
    }

    //点击上报的Url
    private String getClickReportParam() {
        // Builds R?id=A&pid=P&t=T&source=H, where R is the click report base, T is the current
        // time in milliseconds and H is the MD5 of the first image URL. A null or empty imgList
        // throws inside the try, and an empty string is returned.
        try {
            return adClickReportUrl +
                    "?id=" + adId +
                    "&pid=" + Utils.get_prjid() +
                    "&t=" + System.currentTimeMillis() +
                    "&source=" + MD5Util.MD5Encode(imgList.get(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //曝光显示上报的Url
    private String getShowReportParam() {
        try {
            // Same format as the click report, but with the show report base, so the two differ
            // only in the endpoint.
            return adShowReportUrl +
                    "?id=" + adId +
                    "&pid=" + Utils.get_prjid() +
                    "&t=" + System.currentTimeMillis() +
                    "&source=" + MD5Util.MD5Encode(imgList.get(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    String getAdId() {
        return adId;
    }

    void setAdId(String adId) {
        this.adId = adId;
    }

    String getAdClickReportUrl() {
        return adClickReportUrl;
    }

    void setAdClickReportUrl(String adClickReportUrl) {
        this.adClickReportUrl = adClickReportUrl;
    }

    String getAdShowReportUrl() {
        return adShowReportUrl;
    }

    void setAdShowReportUrl(String adShowReportUrl) {
        this.adShowReportUrl = adShowReportUrl;
    }

    public String getTittle() {
        return tittle;
    }

    void setTittle(String tittle) {
        this.tittle = tittle;
    }

    public String getDesc() {
        return desc;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getLogo() {
        return logoBitmap;
    }

    void setLogo(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    public String getRenderType() {
        return renderType;
    }

    void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    public String getButtonDesc() {
        return buttonDesc;
    }

    void setButtonDesc(String desc) {
        buttonDesc = desc;
    }

    public List<String> getImgList() {
        return imgList;
    }

    void setImgList(List<String> imgList) {
        this.imgList = imgList;
    }

    public MediaView getMediaView() {
        // Detaches the view from its current parent on every call, so the caller can add it to a
        // new container. Adding a view that still has a parent throws IllegalStateException.
        if (mMediaView != null) {
            ViewGroup viewGroup = (ViewGroup) mMediaView.getParent();
            if (viewGroup != null)
                viewGroup.removeView(mMediaView);
        }
        return mMediaView;
    }

    void setMediaView(MediaView mediaView) {
        mMediaView = mediaView;
    }

    String getApkUrl() {
        return apkUrl;
    }

    void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    String getOpenUrl() {
        return openUrl;
    }

    void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    String getVideoUrl() {
        return videoUrl;
    }

    void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    NativeAd.NativeAdVideoListener getVideoListener() {
        return mVideoListener;
    }

    String getPkgName() {
        return pkgName;
    }

    void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    boolean isInstalled() {
        return isInstalled;
    }

    void setInstalled(boolean installed) {
        isInstalled = installed;
    }

    /**
     * param has no getter here. It is read as the mini program appId for type 3 and as the
     * fallback page address for type 6.
     */
    void setParam(String param) {
        this.param = param;
    }
}
