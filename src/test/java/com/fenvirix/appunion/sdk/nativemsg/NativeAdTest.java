package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.LocalServer.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.dmservice.MD5Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import testsupport.LocalServer;
import unnamed.DownloadPaths;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private static final String GAME = "com.example.game";
    private LocalServer server;
    private Activity activity;
    private final Recorder recorder = new Recorder();

    /** Records every callback of the native ad listeners, in order. */
    static class Recorder implements NativeAd.NativeAdLoadListener, NativeAd.NativeAdInteractionListener,
            NativeAd.NativeAdDownloadListener, NativeAd.NativeAdVideoListener {
        final List<String> events = new ArrayList<>();
        NativeData data;

        public void onAdLoaded(NativeData data) { this.data = data; events.add("loaded"); }
        public void onAdLoadFailed(String errorMsg) { events.add("loadFailed"); }
        public void onShow() { events.add("show"); }
        public void onClick() { events.add("click"); }
        public void onDownloadStart() { events.add("downloadStart"); }
        public void onDownloading(int progress) { events.add("downloading"); }
        public void onDownloadFinish() { events.add("downloadFinish"); }
        public void onDownloadFailed(String errorMsg) { events.add("downloadFailed"); }
        public void onVideoLoaded() { events.add("videoLoaded"); }
        public void onVideoLoadFailed(String errorMsg) { events.add("videoLoadFailed"); }
        public void onVideoPlayStart() { events.add("playStart"); }
        public void onVideoPlayFinish() { events.add("playFinish"); }
        public void onVideoPlayError(String errorMsg) { events.add("playError"); }

        void waitFor(final String event) throws Exception {
            LocalServer.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.contains(event);
                }
            });
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.reply("/show", "ok");
        server.reply("/click", "ok");
        server.reply("/page", "<html></html>");
        server.reply("/logo.png", 200, Files.readAllBytes(Paths.get("src/main/res/drawable/vigame_video_close.png")));
        server.reply("/video.mp4", 200, new byte[2048]);
        server.reply("/app.apk", 200, new byte[256 * 1024]);
        System.setProperty("vigame.prjid", "p9");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(activity.getPackageManager()).installPackage(game);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject ad(int type) throws Exception {
        JSONObject ad = new JSONObject();
        ad.put("adId", "a1");
        ad.put("param", "wx0001");
        ad.put("adClickReportUrl", server.url("/click"));
        ad.put("adShowReportUrl", server.url("/show"));
        ad.put("tittle", "标题");
        ad.put("desc", "描述");
        ad.put("iconUrl", server.url("/icon.png"));
        ad.put("logoUrl", server.url("/logo.png"));
        ad.put("renderType", "img");
        ad.put("type", type);
        ad.put("buttonDesc", "下载");
        ad.put("imgList", new JSONArray(Arrays.asList(server.url("/img1.png"), server.url("/img2.png"))));
        ad.put("openUrl", server.url("/page"));
        return ad;
    }

    private Recorder load(JSONObject ad) throws Exception {
        server.reply("/ad", ad.toString());
        Recorder loader = new Recorder();
        new NativeAd(activity).loadAd(server.url("/ad"), loader);
        loader.waitFor("loaded");
        return loader;
    }

    /** Loads ad, registers a shown root for it and clicks the ad once. */
    private NativeData click(JSONObject ad) throws Exception {
        NativeData data = load(ad).data;
        FrameLayout root = new FrameLayout(activity);
        data.registerView(root, recorder);
        data.setDownLoadListener(recorder);
        activity.setContentView(root);
        root.performClick();
        return data;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loadAdFillsNativeDataAndFailsOnBadReplies() throws Exception {
        JSONObject json = ad(1);
        json.put("pkgName", GAME);
        NativeData data = load(json).data;
        assertEquals("标题", data.getTittle());
        assertEquals("描述", data.getDesc());
        assertEquals(server.url("/icon.png"), data.getIconUrl());
        assertEquals("img", data.getRenderType());
        assertEquals("下载", data.getButtonDesc());
        assertEquals(Arrays.asList(server.url("/img1.png"), server.url("/img2.png")), data.getImgList());
        assertNotNull(data.getLogo());
        assertTrue(data.isInstalled());
        json.put("pkgName", "com.example.absent");
        assertFalse(load(json).data.isInstalled());

        server.reply("/ad", "not json");
        Recorder failed = new Recorder();
        new NativeAd(activity).loadAd(server.url("/ad"), failed);
        failed.waitFor("loadFailed");
        Recorder missing = new Recorder();
        new NativeAd(activity).loadAd(server.url("/none"), missing);
        missing.waitFor("loadFailed");
    }

    @Test
    public void showAndClickAreReportedOnce() throws Exception {
        NativeData data = load(ad(0)).data;
        FrameLayout root = new FrameLayout(activity);
        data.registerView(root, recorder);
        activity.setContentView(root);
        ((ViewGroup) root.getParent()).removeView(root);
        activity.setContentView(root);
        FrameLayout hidden = new FrameLayout(activity);
        hidden.setVisibility(View.GONE);
        load(ad(0)).data.registerView(hidden, recorder);
        activity.addContentView(hidden, new ViewGroup.LayoutParams(10, 10));
        assertEquals(Arrays.asList("show"), recorder.events);

        root.performClick();
        root.performClick();
        data.customClickAd();
        assertEquals(Arrays.asList("show", "click", "click", "click"), recorder.events);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requestsTo("/show").size() == 1 && server.requestsTo("/click").size() == 1;
            }
        });
        Thread.sleep(300);
        assertEquals(1, server.requestsTo("/show").size());
        assertEquals(1, server.requestsTo("/click").size());
        String source = MD5Util.MD5Encode(server.url("/img1.png"));
        assertTrue(server.requestsTo("/show").get(0).matches("GET /show\\?id=a1&pid=p9&t=\\d+&source=" + source + " "));
    }

    @Test
    public void webOverlayShowsOpenUrlWithCloseControl() throws Exception {
        click(ad(2));
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        WebView webView = (WebView) overlay.getChildAt(0);
        assertEquals(server.url("/page"), shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        ImageView close = (ImageView) overlay.getChildAt(1);
        assertNotNull(close.getDrawable());
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://dl/x"));
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("weixin://dl/x", link.getDataString());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url("/next")));

        close.performClick();
        assertNull(overlay.getParent());
    }

    @Test
    public void clickActsByType() throws Exception {
        JSONObject openApp = ad(5);
        openApp.put("openUrl", GAME);
        click(openApp);
        assertEquals(GAME, nextStarted().getComponent().getPackageName());

        JSONObject installed = ad(1);
        installed.put("pkgName", GAME);
        click(installed);
        assertEquals(GAME, nextStarted().getComponent().getPackageName());

        JSONObject market = ad(4);
        market.put("openUrl", GAME);
        click(market);
        assertEquals("market://details?id=" + GAME, nextStarted().getDataString());

        JSONObject deepLink = ad(6);
        deepLink.put("openUrl", "game://open");
        click(deepLink);
        assertEquals("game://open", nextStarted().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        deepLink.put("param", server.url("/page"));
        click(deepLink);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(server.url("/page"), shadowOf((WebView) overlay.getChildAt(0)).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        JSONObject miniProgram = ad(3);
        miniProgram.put("openUrl", "gh_0001");
        NativeData program = click(miniProgram);
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.PaySdk.WXFactory").get(0).msg.contains("appId = wx0001"));
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").get(1).msg.startsWith("sendReq"));
        program.openProgram("wx0001", "");
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.PaySdk.WXFactory").size());
    }

    @Test
    public void appDownloadReportsProgressThenInstalls() throws Exception {
        JSONObject json = ad(1);
        json.put("pkgName", "com.example.absent");
        json.put("apkUrl", server.url("/app.apk"));
        NativeData data = click(json);
        data.customClickAd();
        assertEquals("下载中", ShadowToast.getTextOfLatestToast());
        recorder.waitFor("downloadFinish");
        assertEquals("downloadStart", recorder.events.get(2));
        assertTrue(recorder.events.contains("downloading"));
        assertEquals("点击安装", data.getButtonDesc());
        File apk = new File(DownloadPaths.getDownloadDir(activity), MD5Util.MD5Encode(server.url("/app.apk")) + ".apk");
        assertEquals(256 * 1024, apk.length());
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());

        data.destroyAd();
        assertNull(data.getTittle());
        assertNull(data.getImgList());
        assertNull(data.getButtonDesc());

        json.put("apkUrl", server.url("/missing.apk"));
        NativeData failed = click(json);
        recorder.waitFor("downloadFailed");
        failed.customClickAd();
        assertTrue(recorder.events.lastIndexOf("downloadStart") > recorder.events.indexOf("downloadFailed"));
    }

    @Test
    public void videoAdDownloadsPreparesPlaysAndLoops() throws Exception {
        JSONObject json = ad(0);
        json.put("videoUrl", server.url("/video.mp4"));
        final NativeData data = load(json).data;
        data.setVideoListener(recorder);
        final VideoView videoView = (VideoView) data.getMediaView().getChildAt(0);
        final ShadowVideoView player = shadowOf(videoView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getVideoPath() != null;
            }
        });
        assertTrue(player.getVideoPath().endsWith(".mp4"));
        assertEquals(2048, new File(player.getVideoPath()).length());

        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        player.getOnCompletionListener().onCompletion(null);
        player.getOnErrorListener().onError(null, 1, 0);
        assertEquals(Arrays.asList("videoLoaded", "playStart", "playFinish", "playStart", "playError"), recorder.events);
        Recorder late = new Recorder();
        data.setVideoListener(late);
        assertEquals(Arrays.asList("videoLoaded"), late.events);

        FrameLayout oldParent = new FrameLayout(activity);
        oldParent.addView(data.getMediaView());
        assertNull(data.getMediaView().getParent());
        data.destroyAd();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        assertNull(data.getMediaView());

        NativeData destroyed = new NativeData(activity);
        destroyed.setVideoUrl(server.url("/video.mp4"));
        destroyed.downloadVideo();
        destroyed.destroyAd();
        shadowOf(Looper.getMainLooper()).idle();

        json.put("videoUrl", server.url("/missing.mp4"));
        load(json).data.setVideoListener(late);
        late.waitFor("videoLoadFailed");
    }
}
