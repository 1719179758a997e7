package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one native ad from the ad server into a NativeData.
 */
public class NativeAd {

    public interface NativeAdLoadListener {
        void onAdLoaded(NativeData data);

        void onAdLoadFailed(String errorMsg);
    }

    public interface NativeAdInteractionListener {
        void onShow();

        void onClick();
    }

    public interface NativeAdDownloadListener {
        void onDownloadStart();

        void onDownloading(int progress);

        void onDownloadFinish();

        void onDownloadFailed(String errorMsg);
    }

    public interface NativeAdVideoListener {
        void onVideoLoaded();

        void onVideoLoadFailed(String errorMsg);

        void onVideoPlayStart();

        void onVideoPlayFinish();

        void onVideoPlayError(String errorMsg);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public NativeAd(Context context) {
        mContext = context;
    }

    /**
     * Fetches the ad at url, a JSON object keyed by NativeData's field names plus logoUrl, off the main thread.
     * The listener is called on the main thread.
     */
    public void loadAd(final String url, final NativeAdLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject ad = new JSONObject(new String(HttpServer.get(url), "UTF-8"));
                    Bitmap logo = null;
                    if (!TextUtils.isEmpty(ad.optString("logoUrl"))) {
                        byte[] bytes = HttpServer.get(ad.optString("logoUrl"));
                        logo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    final Bitmap logoBitmap = logo;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoaded(toNativeData(ad, logoBitmap));
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoadFailed(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    private NativeData toNativeData(JSONObject ad, Bitmap logo) {
        NativeData data = new NativeData(mContext);
        data.setAdId(ad.optString("adId"));
        data.setParam(ad.optString("param"));
        data.setAdClickReportUrl(ad.optString("adClickReportUrl"));
        data.setAdShowReportUrl(ad.optString("adShowReportUrl"));
        data.setTittle(ad.optString("tittle"));
        data.setDesc(ad.optString("desc"));
        data.setIconUrl(ad.optString("iconUrl"));
        data.setLogo(logo);
        data.setRenderType(ad.optString("renderType"));
        data.setType(ad.optInt("type"));
        data.setButtonDesc(ad.optString("buttonDesc"));
        List<String> imgList = new ArrayList<>();
        JSONArray images = ad.optJSONArray("imgList");
        for (int i = 0; images != null && i < images.length(); i++) {
            imgList.add(images.optString(i));
        }
        data.setImgList(imgList);
        data.setApkUrl(ad.optString("apkUrl"));
        data.setOpenUrl(ad.optString("openUrl"));
        data.setPkgName(ad.optString("pkgName"));
        data.setVideoUrl(ad.optString("videoUrl"));
        data.setInstalled(isInstalled(ad.optString("pkgName")));
        if (!TextUtils.isEmpty(data.getVideoUrl())) {
            data.downloadVideo();
        }
        return data;
    }

    private boolean isInstalled(String pkgName) {
        try {
            mContext.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
