package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.fenvirix.appunion.sdk.video.VideoViewListener;

/**
 * Shows a video ad: it starts the video once prepared and reports to a VideoViewListener.
 */
public class MediaView extends FrameLayout {
    private final VideoView mVideoView;
    private VideoViewListener mListener;

    public MediaView(Context context) {
        super(context);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void prepare(String path, final VideoViewListener listener) {
        mListener = listener;
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
                listener.onVideoPrepared();
                listener.onVideoStartPlay();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onVideoFinish();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onVideoError("video play error, what=" + what + ", extra=" + extra);
                return true;
            }
        });
        mVideoView.setVideoPath(path);
    }

    public void startVideo() {
        mVideoView.seekTo(0);
        mVideoView.start();
        if (mListener != null)
            mListener.onVideoStartPlay();
    }

    public void destroy() {
        mVideoView.stopPlayback();
    }
}
