/*
 * Checks which VideoPlayerListener callbacks PlayUtils.initIJK causes on an IjkSurfaceview, for a
 * playable path and for one that cannot be opened. RecordingView wraps whatever listener is
 * installed in a dynamic proxy. The proxy records each method name before forwarding the call, so
 * the test sees the exact order of callbacks while the original listener still runs.
 */
package com.zennetor.hn_photovideo_ftp.videoplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayUtilsTest {

    /**
     * Notes each callback PlayUtils' listener gets.
     */
    static class RecordingView extends IjkSurfaceview {
        final List<String> calls = new CopyOnWriteArrayList<>();

        RecordingView(Context context) {
            super(context);
        }

        /**
         * Every call through the proxy is recorded, including equals, hashCode and toString, which
         * a java.lang.reflect.Proxy also routes through its handler. args is null for methods
         * without parameters, and invoke accepts that.
         */
        @Override
        public void setListener(VideoPlayerListener listener) {
            super.setListener((VideoPlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{VideoPlayerListener.class}, (proxy, method, args) -> {
                        calls.add(method.getName());
                        return method.invoke(listener, args);
                    }));
        }
    }

    @Test
    public void playsAKnownPathToTheEnd() {
        String path = "file:///sdcard/clip.mp4";
        // ShadowMediaPlayer plays only sources registered with addMediaInfo; this one lasts 1000
        // ms and takes 10 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 10));
        RecordingView view = new RecordingView(RuntimeEnvironment.getApplication());
        new PlayUtils(view.getContext()).initIJK(view, path);
        // Advancing the main looper by 2 s passes both the 10 ms preparation and the 1000 ms
        // duration, so onPrepared and then onCompletion are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("onPrepared", "onCompletion"), view.calls);
    }

    @Test
    public void aPathThatCannotOpenReachesOnError() {
        RecordingView view = new RecordingView(RuntimeEnvironment.getApplication());
        // No media info is registered for this path, and the only callback expected is onError.
        new PlayUtils(view.getContext()).initIJK(view, "file:///sdcard/missing.mp4");
        // idle() runs the tasks already due without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onError"), view.calls);
    }
}
