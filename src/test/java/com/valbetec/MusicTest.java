/*
 * Checks the music feature under Robolectric: decoding a raw track through AudioDecoder into its
 * listener, the list's play button starting and stopping a preview, and a picked track being fed
 * to recording. After each decoder is started or stopped, the test waits for its mWorker thread
 * with a bounded join, so the thread does not carry on into later assertions or tests.
 * DouYingActivity.chosenTrack is static and shared with ScreensTest, so the recording test puts it
 * back to -1 in finally.
 */
package com.valbetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;
import com.obdafen.hndevice.voice.AudioDecoder;
import com.valbetec.activity.DouYingActivity;
import com.valbetec.adapter.RecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Reads a whole raw resource into memory: transferTo copies until end of stream, and
     * try-with-resources closes the stream even if the copy throws.
     */
    private static byte[] raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void decoderHandsTheFramesOnInOrderAndEndsOnce() throws Exception {
        // AudioDecoder is built from a file path, so the first raw track is written to a temp file
        // before decoding.
        byte[] track = raw(DouYingActivity.musicRaw[0]);
        File file = File.createTempFile("track", ".aac");
        Files.write(file.toPath(), track);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        AtomicInteger ends = new AtomicInteger();
        AudioDecoder decoder = new AudioDecoder(file.getPath());
        // The flag and the listener are both set before start(), so the worker cannot hand over
        // data before they are in place.
        decoder.isCallBackPcmData = true;
        decoder.audioListener = new AudioDecoder.AudioListener() {
            public void onPcmData(byte[] pcmData, int size) {
                // Only the first size bytes of pcmData are valid, so only that many are appended.
                pcm.write(pcmData, 0, size);
            }

            public void endPlay() {
                ends.incrementAndGet();
            }
        };
        decoder.start();
        // Waits at most five seconds for the worker thread; if it is still running, the assertions
        // below see partial output rather than the test hanging.
        decoder.mWorker.join(5000);
        // the codec passes its input through here, so the output is the file's ADTS frames
        assertArrayEquals(track, pcm.toByteArray());
        // Exactly one endPlay call is expected; a second one would mean the end was signalled
        // twice.
        assertEquals(1, ends.get());
    }

    @Test
    public void playButtonPreviewsUntilTappedAgainOrTheScreenLeaves() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // Sums the bytes written to any AudioTrack through the Robolectric shadow, so a non-zero
        // total shows the preview produced sound data.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        ActivityController<DouYingActivity> controller = Robolectric.buildActivity(DouYingActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerview);
        // Robolectric does not lay the list out, so measure and layout in a 2000x400 box give it
        // child rows for findViewByPosition to return.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 400);
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) list.getAdapter();
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.uav_music_play).performClick();
        AudioDecoder decoder = adapter.audioDecoder;
        assertNotNull(decoder);
        // Polls up to 100 times at 50 ms (about five seconds) and stops as soon as any bytes have
        // been written.
        for (int i = 0; i < 100 && written.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(written.get() > 0);
        // the playing row bound again in another holder, as after a scroll: its icon shows the
        // preview, and a tap on it stops it
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 1);
        View icon = holder.itemView.findViewById(R.id.uav_music_play);
        assertNotNull(icon.getAnimation());
        icon.performClick();
        assertNull(icon.getAnimation());
        assertNull(adapter.audioDecoder);
        // Gives the stopped decoder's worker up to five seconds to finish before row 2 starts a
        // preview of its own.
        decoder.mWorker.join(5000);

        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.uav_music_play).performClick();
        assertNotNull(adapter.audioDecoder);
        // Pausing the activity alone is expected to drop the preview; the activity is not
        // destroyed.
        controller.pause();
        assertNull(adapter.audioDecoder);
    }

    @Test
    public void recordingWithAPickedTrackFeedsItsPcm() throws Exception {
        // Index 3 acts as a track picked on the music screen; finally restores -1, the value
        // ScreensTest also starts from.
        DouYingActivity.chosenTrack = 3;
        // audioDecoder is private in BaseHnGlSurfaceView, so reflection reads it to check the
        // decoder that recording created and that the second click cleared it.
        Field field = BaseHnGlSurfaceView.class.getDeclaredField("audioDecoder");
        field.setAccessible(true);
        try (FlightScreen screen = new FlightScreen()) {
            BaseHnGlSurfaceView video = screen.view(R.id.hn_gl_view);
            // The first click is expected to start recording with voice, and the second one at 113
            // to stop it and clear the decoder.
            screen.click(R.id.btn_record);
            assertTrue(video.isRecording && video.isVoice);
            AudioDecoder decoder = (AudioDecoder) field.get(video);
            assertTrue(decoder.isCallBackPcmData);
            screen.click(R.id.btn_record);
            assertNull(field.get(video));
            decoder.mWorker.join(5000);
        } finally {
            DouYingActivity.chosenTrack = -1;
        }
    }
}
