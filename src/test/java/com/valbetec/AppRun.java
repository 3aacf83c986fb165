/*
 * Drives the whole app in one Robolectric process for a set time, with no assertions, and logs the
 * link and telemetry text about once a second.
 */
package com.valbetec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.valbetec.activity.LaunchActivity;
import com.valbetec.activity.MainActivity;
import com.valbetec.data.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * The start command's runner (stubs/start.sh), not a test: opens the app from its launcher, taps
 * "start", keeps the main looper turning while the link runs, and prints what the flight screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Run length comes from the system property app.run.seconds, 20 when unset.
        long seconds = Long.getLong("app.run.seconds", 20);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        launch.get().findViewById(R.id.ll_start).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launch.get()).getNextStartedActivity()).setup();
        MainActivity activity = main.get();
        TextView link = activity.findViewById(R.id.tv_link);
        TextView telemetry = activity.findViewById(R.id.tv_telemetry);
        long end = System.currentTimeMillis() + seconds * 1000;
        for (int tick = 1; System.currentTimeMillis() < end; tick++) {
            // idleFor moves only the looper's own clock, while the sleep lets real time pass for
            // the socket threads; together one tick is 50 ms of each.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // Printing every 20th tick of 50 ms gives one line about every second.
            if (tick % 20 == 0) {
                System.out.println("[app] " + link.getText() + " | " + telemetry.getText());
            }
        }
        activity.findViewById(R.id.btn_photo).performClick();
        // listFiles returns null when the folder is missing, which counts as 0 photos.
        File[] photos = new File(AppData.Path_Photo_Video_Save).listFiles((dir, name) -> name.endsWith(".jpg"));
        System.out.println("[app] photos: " + (photos == null ? 0 : photos.length));
        // MainActivity is torn down before the launch activity that started it.
        main.pause().stop().destroy();
        launch.pause().stop().destroy();
    }
}
