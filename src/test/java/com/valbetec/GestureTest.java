/*
 * Checks hand-gesture detection in MainActivity's AiThread. The gesture button loads both models
 * and starts the thread, which counts frames from the Drone camera board's video; a second press
 * stops it. initClassifier reports a failed model load with a toast and loads both models on a
 * later call once assets are present. Private AiThread state is read through DeviceLinkTest.field.
 */
package com.valbetec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;

import com.obdafen.hndevice.ai.AiThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import drone.Drone;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    @Test
    public void gestureButtonRunsTheDetectorOnVideoFrames() throws Exception {
        // The camera board on 5252 must be up before the screen opens so video frames reach the
        // thread.
        Drone drone = new Drone();
        drone.startCameraBoard(5252);
        try (FlightScreen screen = new FlightScreen()) {
            AiThread ai = (AiThread) DeviceLinkTest.field(screen.activity, "aiThread");
            screen.click(R.id.btn_gesture);
            assertNotNull(DeviceLinkTest.field(ai, "handDetector"));
            assertNotNull(DeviceLinkTest.field(ai, "classifier"));
            // A count above 0 shows at least one frame went through the detector.
            screen.until(() -> {
                try {
                    return (int) DeviceLinkTest.field(ai, "count") > 0;
                } catch (Exception e) {
                    return false;
                }
            });
            screen.click(R.id.btn_gesture);
            // The second press clears mIsStart, stopping detection.
            assertFalse(ai.mIsStart);
            // the stand-in's pictures hold no hand
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                // No broadcast under the com.ihunuo.shift.ai prefix was sent.
                assertFalse(intent.getAction().startsWith("com.ihunuo.shift.ai"));
            }
        } finally {
            drone.stop();
        }
    }

    /**
     * An activity whose assets stay empty until hasModels is set, so model loading can be made to
     * fail and then succeed.
     */
    public static class NoModelActivity extends Activity {
        boolean hasModels;

        @Override
        public AssetManager getAssets() {
            // A new empty AssetManager holds no model files.
            return hasModels ? super.getAssets() : new AssetManager();
        }
    }

    @Test
    public void missingModelIsReportedAndRetried() throws Exception {
        NoModelActivity activity = Robolectric.buildActivity(NoModelActivity.class).setup().get();
        AiThread ai = new AiThread(activity);
        // With no models the first call leaves handDetector null and shows the toast.
        ai.initClassifier();
        assertNull(DeviceLinkTest.field(ai, "handDetector"));
        assertTrue(ShadowToast.showedToast("Classifier could not be initialized"));
        activity.hasModels = true;
        // Calling again on the same AiThread retries the load, which now finds both models.
        ai.initClassifier();
        assertNotNull(DeviceLinkTest.field(ai, "handDetector"));
        assertNotNull(DeviceLinkTest.field(ai, "classifier"));
    }
}
