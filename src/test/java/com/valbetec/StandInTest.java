/*
 * Runs the app's flight screen against a separate drone process started by a bash script for 60
 * seconds. The test waits for the process to print its ready line, points the app at it, and then
 * drives follow, orbit and waypoint flights, checking both the app's state and the lines the
 * process prints. A background thread reads the process output into a CopyOnWriteArrayList, so the
 * test thread can search the log while new lines are being added.
 */
package com.valbetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.HnDevice;
import com.valbetec.udp.GPSProtocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app against the drone stand-in started by its script in a network namespace of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {

    @Test
    public void appFliesAgainstTheStandInInItsNamespace() throws Exception {
        // redirectErrorStream merges stderr into stdout, so one reader thread sees all output and
        // the process cannot stall on an unread error pipe.
        Process drone = new ProcessBuilder("bash", "stubs/drone-netns.sh", "60").redirectErrorStream(true).start();
        List<String> log = new CopyOnWriteArrayList<>();
        new Thread(() -> new BufferedReader(new InputStreamReader(drone.getInputStream())).lines().forEach(log::add)).start();
        // AppData.DEVICE_IP is static and shared, so its old value is kept and finally puts it
        // back.
        String ip = AppData.DEVICE_IP;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            // Waits up to about ten seconds (100 tries of 100 ms) for the ready line; the test
            // does not fail here if the line never appears.
            for (int i = 0; i < 100 && !log.contains("drone stand-in up for 60 s"); i++) {
                Thread.sleep(100);
            }
            AppData.DEVICE_IP = "10.77.0.2";
            try (FlightScreen screen = new FlightScreen()) {
                GPSProtocal gps = screen.activity.gpsProtocal;
                TextView telemetry = screen.view(R.id.tv_telemetry);
                TextView link = screen.view(R.id.tv_link);
                // heartbeats answered, video frames decoded, real-time replies shown
                screen.until(() -> HnDevice.getInstance().isConnect() && telemetry.getText().length() > 0);
                // The regex needs a frame count with no leading zero, so a count of 0 does not
                // match and 12 does; at least one frame must have been counted.
                screen.until(() -> link.getText().toString().matches("已连接 帧:[1-9][0-9]*"));

                screen.click(R.id.btn_follow);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(22.5441);
                location.setLongitude(113.9372);
                shadowOf((LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                // The test passes only if the follow coordinates appear in the drone process's own
                // log, printed in its format.
                screen.until(() -> log.contains("[drone] follow 22.5441,113.9372"));

                screen.click(R.id.btn_orbit);
                screen.until(() -> gps.circleFly == 1);

                screen.click(R.id.btn_waypoint);
                // onMapClick is called directly to place two waypoints without touching a real
                // map.
                screen.activity.onMapClick(new LatLng(22.5440, 113.9360));
                screen.activity.onMapClick(new LatLng(22.5450, 113.9370));
                screen.click(R.id.btn_go);
                screen.until(() -> gps.pointFly == 1);
                // The drone prints each coordinate as a double, so 22.5440 appears as 22.544; the
                // expected lines are written in that form.
                assertTrue(log.contains("[drone] waypoint 1 at 22.544,113.936"));
                assertTrue(log.contains("[drone] waypoint 2 at 22.545,113.937"));
            }
        } finally {
            AppData.DEVICE_IP = ip;
            // Only the script's descendants are destroyed; waitFor then waits for the bash process
            // itself to end.
            drone.descendants().forEach(ProcessHandle::destroy);
            drone.waitFor();
        }
    }
}
