package com.obdafen.hndevice.opengles.encodec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.obdafen.hndevice.opengles.egl.EglHelper;
import com.obdafen.hndevice.opengles.egl.GlTextureDrawer;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Records an mp4: a render thread of its own draws the view's texture into an H264 encoder's
 * input surface about 30 times a second, and, with voice, an AAC encoder takes the PCM given to
 * putPCMData. Both encoders' output goes into one MediaMuxer.
 */
public class ChMediaEncodec {
    private static final String TAG = "ChMediaEncodec";

    private final int textureId;
    private EGLContext eglContext;
    private int width;
    private int height;
    private int sampleRate;
    private int channelCount;
    private boolean isVoice;

    private MediaMuxer mediaMuxer;
    private MediaCodec videoEncodec;
    private MediaCodec audioEncodec;
    private Surface surface;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean isKeyFrameWritten;
    private int runningDrains;
    private volatile boolean isRecording;
    private long audioPts;
    private OnMediaInfoListener onMediaInfoListener;

    public interface OnMediaInfoListener {
        void onMediaTime(long time);
    }

    public ChMediaEncodec(Context context, int textureId) {
        this.textureId = textureId;
    }

    public void setOnMediaInfoListener(OnMediaInfoListener onMediaInfoListener) {
        this.onMediaInfoListener = onMediaInfoListener;
    }

    public void initEncodec(EGLContext eglContext, String path, int width, int height, int sampleRate, int channelCount, boolean isVoice) {
        this.eglContext = eglContext;
        this.width = width;
        this.height = height;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.isVoice = isVoice;
        try {
            mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoEncodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = videoEncodec.createInputSurface();
            if (isVoice) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
                audioEncodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "initEncodec failed", e);
            videoEncodec = null;
        }
    }

    public void startRecord() {
        if (videoEncodec == null) {
            return;
        }
        isRecording = true;
        // the input surface stamps the video frames with the monotonic clock (System.nanoTime):
        // the audio counts from the same clock's time now
        audioPts = System.nanoTime() / 1000;
        videoEncodec.start();
        runningDrains = 1;
        new Thread(() -> drain(videoEncodec, true)).start();
        if (audioEncodec != null) {
            audioEncodec.start();
            runningDrains = 2;
            new Thread(() -> drain(audioEncodec, false)).start();
        }
        new Thread(this::render).start();
    }

    public void stopRecord() {
        isRecording = false;
    }

    public void putPCMData(byte[] buffer, int size) {
        if (!isRecording || audioEncodec == null) {
            return;
        }
        synchronized (audioEncodec) {
            int index = audioEncodec.dequeueInputBuffer(0);
            if (index >= 0) {
                ByteBuffer input = audioEncodec.getInputBuffer(index);
                input.clear();
                input.put(buffer, 0, Math.min(size, input.remaining()));
                audioEncodec.queueInputBuffer(index, 0, input.position(), audioPts, 0);
                audioPts += size * 1000000L / (sampleRate * channelCount * 2L);
            }
        }
    }

    /**
     * The render thread: shares the view's EGL context so that the view's texture can be drawn.
     */
    private void render() {
        EglHelper eglHelper = new EglHelper();
        try {
            eglHelper.initEgl(surface, eglContext);
            GlTextureDrawer drawer = new GlTextureDrawer(false);
            GLES20.glViewport(0, 0, width, height);
            long start = System.currentTimeMillis();
            long lastSecond = -1;
            while (isRecording) {
                drawer.draw(textureId, 1f, 0f);
                eglHelper.swapBuffers();
                long second = (System.currentTimeMillis() - start) / 1000;
                if (second != lastSecond && onMediaInfoListener != null) {
                    lastSecond = second;
                    onMediaInfoListener.onMediaTime(second);
                }
                Thread.sleep(33);
            }
        } catch (InterruptedException | RuntimeException | LinkageError e) {
            Log.e(TAG, "render stopped", e);
            isRecording = false;
        } finally {
            eglHelper.destroyEgl();
        }
    }

    private void drain(MediaCodec codec, boolean isVideo) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean endSent = false;
        int idle = 0;
        try {
            while (idle < 100) {
                if (!isRecording && !endSent) {
                    endSent = true;
                    if (isVideo) {
                        codec.signalEndOfInputStream();
                    } else {
                        synchronized (codec) {
                            int index = codec.dequeueInputBuffer(10000);
                            if (index >= 0) {
                                codec.queueInputBuffer(index, 0, 0, audioPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    addTrack(codec.getOutputFormat(), isVideo);
                } else if (index >= 0) {
                    writeSample(isVideo, codec.getOutputBuffer(index), info);
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (endSent) {
                    // the encoder gives no end of stream: stop after a second of silence
                    idle++;
                }
            }
            codec.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "encoder stopped", e);
        } finally {
            codec.release();
            finishDrain();
        }
    }

    private synchronized void addTrack(MediaFormat format, boolean isVideo) {
        if (isVideo) {
            videoTrack = mediaMuxer.addTrack(format);
        } else {
            audioTrack = mediaMuxer.addTrack(format);
        }
        if (videoTrack >= 0 && (!isVoice || audioTrack >= 0)) {
            mediaMuxer.start();
            muxerStarted = true;
        }
    }

    private synchronized void writeSample(boolean isVideo, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // frames from before the muxer started are gone: the video starts at a key frame
            if (isVideo && !isKeyFrameWritten) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                    return;
                }
                isKeyFrameWritten = true;
            }
            mediaMuxer.writeSampleData(isVideo ? videoTrack : audioTrack, data, info);
        }
    }

    private synchronized void finishDrain() {
        if (--runningDrains > 0) {
            return;
        }
        if (muxerStarted) {
            mediaMuxer.stop();
        }
        mediaMuxer.release();
        if (surface != null) {
            surface.release();
        }
    }
}
