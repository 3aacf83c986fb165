/*
 * Base view for playing a device stream: it starts and stops playback through the HnDevice
 * singleton, records video and plays AAC audio. startRecording picks a size from the device modes,
 * writes to an app folder through a static encoder, and stopRecording later copies the file into
 * the camera folder. Decoded PCM is passed to that encoder while it exists. Subclasses supply the
 * texture id and photo handling.
 */
package com.obdafen.hndevice.opengles.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.DeviceTypeEnum;
import com.obdafen.hndevice.HnDevice;
import com.obdafen.hndevice.InterpolationEnum;
import com.obdafen.hndevice.ai.AiInterface;
import com.obdafen.hndevice.opengles.egl.HnEGLSurfaceView;
import com.obdafen.hndevice.opengles.encodec.ChMediaEncodec;
import com.obdafen.hndevice.utils.DateUtils;
import com.obdafen.hndevice.utils.ImageUtils;
import com.obdafen.hndevice.voice.AudioDecoder;

import java.io.File;

public class BaseHnGlSurfaceView extends HnEGLSurfaceView {


    protected Context context;
    protected AiInterface aiInterface;
    protected HnDevice hnDevice;
    //拍摄、录制图片、视频大小
    protected int photoWidth;
    protected int photoHeight;
    private int recordingWidth;
    private int recordingHeight;

    /**
     * Static, so every view shares one encoder; the PCM listener and stopRecording's thread both
     * read it.
     */
    public static ChMediaEncodec chMediaEncodec;
    private String name;
    public boolean isVoice;
    public boolean isRecording;
    private OnVideoBeginToRenderListener onVideoBeginToRenderListener;
    private AudioDecoder audioDecoder;
    /**
     * Cleared on the first call that has a listener, so the listener fires at most once per view.
     */
    private boolean isFirstRender = true;


    public BaseHnGlSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BaseHnGlSurfaceView(Context context) {
        this(context, null);
    }

    public BaseHnGlSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    protected void init(Context context) {
        this.context = context;
        hnDevice = HnDevice.getInstance();

    }

    //开始播放
    public void startPlay() {
        hnDevice.sendStartPlay();
    }

    //停止播放
    public void stopPlay() {
        hnDevice.sendStopPlay();
    }

    /**
     * 0 here; the encoder is built from whatever a subclass returns.
     */
    protected int getTextureId() {
        return 0;
    }

    /**
     * Stays true from stopRecording until the copy thread has finished.
     */
    public boolean isForbidRecording = false;

    /**
     * Returns false without making an encoder when no size was picked; sizes persist across calls,
     * so an unmatched mode keeps the previous size.
     */
    public boolean startRecording() {
        getVideoSize();
        if (recordingWidth == 0 || recordingHeight == 0) {
            return false;
        }
        // Names have one-second resolution, so two recordings started within the same second share
        // a file name.
        name = DateUtils.getCurDate("yyyyMMddHHmmss") + ".mp4";
        chMediaEncodec = new ChMediaEncodec(context, getTextureId());
        chMediaEncodec.initEncodec(getEglContext(), AppData.Path_Photo_Video_Save + "/" + name, recordingWidth, recordingHeight, 16000, 2, isVoice);
        chMediaEncodec.setOnMediaInfoListener(time -> Log.d("ywl5320", "time is : " + time));
        chMediaEncodec.startRecord();
        return true;
    }

    public void stopRecording() {
        isForbidRecording = true;
        // Requires a prior successful startRecording, since chMediaEncodec is used without a null
        // check.
        chMediaEncodec.stopRecord();


        // wait for the encoder, then copy the video to the camera folder
        new Thread(() -> {
            try {
                // The copy waits one second after stopRecord, then the encoder is cleared so PCM
                // stops being forwarded.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            chMediaEncodec = null;
            String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/" + name;
            ImageUtils.copyFile(AppData.Path_Photo_Video_Save + "/" + name, videoPath, context);
            File file = new File(videoPath);
            // Scanning the copy into the media store lets the gallery list the video.
            ImageUtils.scanIntoMediaStore(context, file);
            isForbidRecording = false;
        }).start();
    }

    private void getVideoSize() {
        // H264 devices read the video size mode, and an unmatched mode leaves the last size in
        // place. Other devices read the size mode and fall back to 1280x720.
        if (hnDevice.getDeviceType() == DeviceTypeEnum.H264) {
            switch (hnDevice.getVideoSizeMode()) {
                case P480:
                    recordingWidth = 640;
                    recordingHeight = 480;
                    break;
                case P720:
                    recordingWidth = 1280;
                    recordingHeight = 720;
                    break;
                case P1080:
                    recordingWidth = 1920;
                    recordingHeight = 1080;
                    break;
                case P4K:
                    recordingWidth = 4096;
                    recordingHeight = 2160;
                    break;
                default:
            }
        } else {
            switch (hnDevice.getSizeMode()) {
                case P480:
                    recordingWidth = 640;
                    recordingHeight = 480;
                    break;
                case P1080:
                    recordingWidth = 1920;
                    recordingHeight = 1080;
                    break;
                case P4K:
                    recordingWidth = 4096;
                    recordingHeight = 2160;
                    break;
                default:
                    recordingWidth = 1280;
                    recordingHeight = 720;
            }
            // For non-H264 devices, a 720p photo mode forces a 1280x720 recording whatever the
            // size mode says.
            if (hnDevice.getPhotoSizeMode() == InterpolationEnum.P720) {
                recordingWidth = 1280;
                recordingHeight = 720;
            }
        }
    }

    /**
     * Any mode other than P480, P1080 or P4K yields 1280x720.
     */
    protected void getPhotoSize() {
        switch (hnDevice.getPhotoSizeMode()) {
            case P480:
                photoWidth = 640;
                photoHeight = 480;
                break;
            case P1080:
                photoWidth = 1920;
                photoHeight = 1080;
                break;
            case P4K:
                photoWidth = 4096;
                photoHeight = 2160;
                break;
            default:
                photoWidth = 1280;
                photoHeight = 720;

        }
    }

    /**
     * The base view takes no photos and always reports failure.
     */
    public boolean takePhoto(boolean isMedia, final Bitmap bitmap) {
        return false;
    }

    public void setAiInterface(AiInterface aiInterface) {
        this.aiInterface = aiInterface;
    }

    /**
     * Both callbacks come from the AudioDecoder; endPlay frees the decoder once playback ends.
     */
    AudioDecoder.AudioListener audioListener = new AudioDecoder.AudioListener() {

        @Override
        public void onPcmData(byte[] pcmData, int size) {

            // PCM is forwarded only while an encoder exists, so it is ignored when not recording.
            // Read once, because stopRecording clears it on another thread.
            ChMediaEncodec encodec = chMediaEncodec;
            if (encodec != null) {
                encodec.putPCMData(pcmData, size);
            }
            Log.d("ccc", "onPcmData: size=" + size);
        }

        @Override
        public void endPlay() {
            releaseDecodeAudioAAC();
        }
    };

    //解码AAC-播放
    public void decodePlayAudioAAC(String media) {
        // A decoder still playing is released first.
        releaseDecodeAudioAAC();
        audioDecoder = new AudioDecoder(media);
        audioDecoder.audioListener = audioListener;
        // Plays the sound and also passes PCM to onPcmData, where it is forwarded to any active
        // recording.
        audioDecoder.isVoicePlay = true;
        audioDecoder.isCallBackPcmData = true;
        audioDecoder.start();
    }

    //解码AAC-释放
    public void releaseDecodeAudioAAC() {

        // Safe to call repeatedly, because the field is cleared at the end and checked here.
        if (audioDecoder != null) {
            audioDecoder.audioListener = null;
            audioDecoder.mWorker.release();
            audioDecoder.stop();
            audioDecoder = null;
        }
    }

    public void setOnVideoBeginToRenderListener(OnVideoBeginToRenderListener onVideoBeginToRenderListener) {
        this.onVideoBeginToRenderListener = onVideoBeginToRenderListener;
    }

    /**
     * If no listener is set yet, the flag stays true, so a listener added later still gets the
     * first render after it.
     */
    public void onVideoBeginToRender() {
        if (isFirstRender && onVideoBeginToRenderListener != null) {
            isFirstRender = false;
            onVideoBeginToRenderListener.onVideoBeginToRender();
        }
    }
}
