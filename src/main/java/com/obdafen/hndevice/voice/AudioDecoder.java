/*
 * Reads a whole AAC file in ADTS framing into memory, takes the sample rate and channel count from
 * its first frame header, and feeds the frames one at a time to a MediaCodec AAC decoder on the
 * Worker thread. Each decoded PCM block goes to an AudioTrack if isVoicePlay was set before
 * start(), and to audioListener while isCallBackPcmData is set. stop() only clears the Worker's
 * running flag; the thread releases the codec and the track itself on its way out.
 */
package com.obdafen.hndevice.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an AAC (ADTS) file on its own thread: the PCM goes to an AudioTrack when isVoicePlay,
 * and to audioListener when isCallBackPcmData.
 */
public class AudioDecoder {
    private static final String TAG = "AudioDecoder";
    /**
     * The ADTS sampling-frequency index table: the 4-bit index in the header picks an entry, so
     * index 4 gives 44100 Hz.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private final String path;
    public AudioListener audioListener;
    public boolean isVoicePlay;
    public boolean isCallBackPcmData;
    public final Worker mWorker = new Worker();

    public AudioDecoder(String path) {
        this.path = path;
    }

    public void start() {
        mWorker.start();
    }

    public void stop() {
        mWorker.release();
    }

    public interface AudioListener {
        void onPcmData(byte[] pcmData, int size);

        void endPlay();
    }

    public class Worker extends Thread {
        private volatile boolean isRunning = true;

        /**
         * Ends the decoding early; the thread frees the codec and the track itself.
         */
        public void release() {
            isRunning = false;
        }

        @Override
        public void run() {
            MediaCodec codec = null;
            AudioTrack audioTrack = null;
            try {
                byte[] file = readFile(path);
                // Every ADTS frame starts with a 12-bit sync word of all ones, and its header is
                // at least 7 bytes.
                if (file.length < 7 || (file[0] & 0xff) != 0xff || (file[1] & 0xf0) != 0xf0) {
                    Log.e(TAG, "not an ADTS file: " + path);
                    return;
                }
                // Bits 2 to 5 of the third byte hold the frequency index; an index past the
                // table's 13 entries throws, and the catch below logs it.
                int sampleRate = SAMPLE_RATES[(file[2] >> 2) & 0x0f];
                // The 3-bit channel configuration spans the last bit of byte 2 and the top two
                // bits of byte 3; with that bit clear and 0x40 in byte 3 it is 1, mono.
                int channels = ((file[2] & 0x01) << 2) | ((file[3] >> 6) & 0x03);
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
                format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, 0);
                codec.start();
                if (isVoicePlay) {
                    // Any channel count other than 1 is played as stereo.
                    int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
                    audioTrack.play();
                }
                decode(codec, audioTrack, file, sampleRate);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "decode failed", e);
            } finally {
                if (codec != null) {
                    codec.release();
                }
                if (audioTrack != null) {
                    audioTrack.release();
                }
            }
        }

        private void decode(MediaCodec codec, AudioTrack audioTrack, byte[] file, int sampleRate) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int offset = 0;
            long pts = 0;
            boolean inputDone = false;
            while (isRunning) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        // One ADTS frame per input buffer; its length is in the frame's header.
                        int frameLength = offset + 6 < file.length ? ((file[offset + 3] & 0x03) << 11)
                                | ((file[offset + 4] & 0xff) << 3) | ((file[offset + 5] & 0xe0) >> 5) : 0;
                        // The 13-bit length includes the header, so under 7, or running past the
                        // file's end, means no whole frame is left; an empty end-of-stream buffer
                        // closes the input, and inputDone stops queuing while the output drains.
                        if (frameLength < 7 || offset + frameLength > file.length) {
                            codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            ByteBuffer buffer = codec.getInputBuffer(index);
                            buffer.clear();
                            buffer.put(file, offset, frameLength);
                            codec.queueInputBuffer(index, 0, frameLength, pts, 0);
                            offset += frameLength;
                            // An AAC frame holds 1024 samples per channel, so the timestamp
                            // advances by that many in microseconds: at 44100 Hz, 1024000000 /
                            // 44100 = 23219.
                            pts += 1024 * 1000000L / sampleRate;
                        }
                    }
                }
                // Negative results (no buffer yet, a format change) are skipped, and the loop
                // polls again after waiting up to 10 ms.
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    byte[] pcm = new byte[info.size];
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.get(pcm);
                    codec.releaseOutputBuffer(index, false);
                    if (audioTrack != null && pcm.length > 0) {
                        // In stream mode this write blocks until the track takes the data, so
                        // playback paces the decoding.
                        audioTrack.write(pcm, 0, pcm.length);
                    }
                    AudioListener listener = audioListener;
                    if (isCallBackPcmData && listener != null && pcm.length > 0) {
                        listener.onPcmData(pcm, pcm.length);
                    }
                    // End of stream ends the loop and calls endPlay even when PCM callbacks are
                    // off; a stop through release() never calls it.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        isRunning = false;
                        listener = audioListener;
                        if (listener != null) {
                            listener.endPlay();
                        }
                    }
                }
            }
        }
    }

    private static byte[] readFile(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            // Sized by available(); the loop fills the array, stopping early only at end of
            // stream.
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        }
    }
}
