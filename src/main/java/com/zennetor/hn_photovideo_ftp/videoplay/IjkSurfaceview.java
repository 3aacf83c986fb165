/*
 * Plays a stream into this SurfaceView with an IjkMediaPlayer. setVideoPath releases any earlier
 * player, builds a new one, wires the listener's callbacks and prepares asynchronously, and
 * playback starts as soon as preparing completes. The surface callbacks track whether a surface
 * exists and attach it to or detach it from the current player, so the path may be set before or
 * after the surface is created. Detaching the view from its window releases the player.
 */
package com.zennetor.hn_photovideo_ftp.videoplay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a stream path into its surface, handing every player callback to the listener.
 */
public class IjkSurfaceview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "IjkSurfaceview";
    private VideoPlayerListener listener;
    private IMediaPlayer mediaPlayer;
    /**
     * True between surfaceCreated and surfaceDestroyed, so setVideoPath can attach the display at
     * once when the surface already exists.
     */
    private boolean hasSurface;

    public IjkSurfaceview(Context context) {
        this(context, null);
    }

    public IjkSurfaceview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Buffering, completion, error, info, seek and size callbacks are bound to the listener held
     * at this call, so a listener set later gets none of them from this player.
     */
    public void setVideoPath(String path) {
        release();
        mediaPlayer = new IjkMediaPlayer();
        if (listener != null) {
            mediaPlayer.setOnBufferingUpdateListener(listener);
            mediaPlayer.setOnCompletionListener(listener);
            mediaPlayer.setOnErrorListener(listener);
            mediaPlayer.setOnInfoListener(listener);
            mediaPlayer.setOnSeekCompleteListener(listener);
            mediaPlayer.setOnVideoSizeChangedListener(listener);
        }
        // Playback starts before the listener hears of it; the lambda reads the listener field
        // when it fires, not when it is set.
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            if (listener != null) {
                listener.onPrepared(mp);
            }
        });
        if (hasSurface) {
            mediaPlayer.setDisplay(getHolder());
        }
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't open " + path, e);
            if (listener != null) {
                // A failure to open is reported through the same onError path as player errors,
                // with what 1 and extra 0.
                listener.onError(mediaPlayer, 1, 0);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * The field is nulled after release so the surface callbacks skip it and a second release does
     * nothing.
     */
    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
