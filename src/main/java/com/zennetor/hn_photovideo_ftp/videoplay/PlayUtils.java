/*
 * Configures an IjkSurfaceview to play a stream: it attaches a listener that mostly logs or
 * ignores player events and then sets the video path. An empty path falls back to the Realtek 720P
 * RTSP constant.
 */
package com.zennetor.hn_photovideo_ftp.videoplay;

import android.content.Context;
import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayUtils {

    private Context context;

    public static final String Realtek_720P_RTSP_PATH = "rtsp://192.168.39.1:43794/profile1";
    public static final String MR100_720P_RTSP_PATH = "";

    public PlayUtils(Context context) {
        this.context = context;
    }

    /**
     * playPath must not be null, since equals is called on it; the empty string selects the
     * fallback stream.
     */
    public void initIJK(IjkSurfaceview ijkSurfaceview, final String playPath) {
        ijkSurfaceview.setListener(new VideoPlayerListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
            }

            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Log.d("ccc", "onCompletion:");
            }

            // Returning false from onError and onInfo reports the event as not handled by this
            // listener.
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                return false;
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                Log.d("ccc", "onPrepared: sendBroadcast");
            }

            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {

            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {

            }

        });


        if (!playPath.equals("")) {
            ijkSurfaceview.setVideoPath(playPath);
        } else {
            ijkSurfaceview.setVideoPath(Realtek_720P_RTSP_PATH);
        }
    }


}
