package com.fenvirix.appunion.sdk.video;

public interface VideoViewListener {
    void onVideoPrepared();

    void onVideoDownloadFail();

    void onVideoStartPlay();

    void onVideoDownloaded(String path);

    void onVideoFinish();

    void onVideoError(String msg);
}
