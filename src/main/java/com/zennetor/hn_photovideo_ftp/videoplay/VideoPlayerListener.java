package com.zennetor.hn_photovideo_ftp.videoplay;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * All of the player's callbacks in one listener.
 */
public interface VideoPlayerListener extends IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnVideoSizeChangedListener {
}
