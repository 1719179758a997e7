package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fenvirix.appunion.sdk.nativemsg.HttpServer;
import com.google.dmservice.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import unnamed.DownloadPaths;

/**
 * Downloads the native ads' videos (type 0, .mp4) and apps (type 1, .apk) into the download dir.
 * Listeners are called on the main thread.
 */
public class DownLoader {
    private static DownLoader instance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, ProgressListener> mProgressListeners = new HashMap<>();

    public interface DownListener {
        void onDownloadFail(String errorMsg);

        void onDownloading(int progress);

        void onDownloadSuccess(String path);
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public static synchronized DownLoader getInstance() {
        if (instance == null) {
            instance = new DownLoader();
        }
        return instance;
    }

    /**
     * The listener gets the same percentages as the DownListener of url's download, and 100 at its end.
     */
    public void setDownloadProgressListener(String url, ProgressListener listener) {
        mProgressListeners.put(url, listener);
    }

    public void download(final Context context, final String url, final int type, final DownListener listener) {
        if (TextUtils.isEmpty(url)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFail("download url is empty");
                }
            });
            return;
        }
        final File file = new File(DownloadPaths.getDownloadDir(context), MD5Util.MD5Encode(url) + (type == 0 ? ".mp4" : ".apk"));
        if (file.exists()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish(context, url, type, file, listener);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(url, file, listener);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(context, url, type, file, listener);
                        }
                    });
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFail(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    private void fetch(final String url, File file, final DownListener listener) throws IOException {
        HttpURLConnection conn = HttpServer.connect(url);
        long total = conn.getContentLengthLong();
        File temp = new File(file.getPath() + ".tmp");
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buf = new byte[8192];
            long done = 0;
            int last = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != last && progress < 100) {
                    last = progress;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress(url, progress, listener);
                        }
                    });
                }
            }
        } finally {
            conn.disconnect();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot save " + file);
        }
    }

    private void progress(String url, int progress, DownListener listener) {
        listener.onDownloading(progress);
        ProgressListener progressListener = mProgressListeners.get(url);
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    private void finish(Context context, String url, int type, File file, DownListener listener) {
        ProgressListener progressListener = mProgressListeners.get(url);
        if (progressListener != null) {
            progressListener.onProgress(100);
        }
        listener.onDownloadSuccess(file.getAbsolutePath());
        if (type == 1) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.i("DownLoader", "installer not started: " + e.getMessage());
            }
        }
    }
}
