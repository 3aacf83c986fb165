/*
 * Checks the flight screen's GPS features through MainActivity and GPSProtocal: map type switching
 * by broadcast, follow-me from a simulated phone location, orbit settings and their
 * acknowledgement, and waypoints placed by map clicks and sent one at a time. Flight controller
 * replies go to port 5013 through FlightScreen.sendToApp after a 300 ms real-time pause so the
 * receiver is listening, and the looper is then idled or polled until the reply reaches
 * GPSProtocal.
 */
package com.valbetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.valbetec.activity.MainActivity;
import com.valbetec.udp.GPSProtocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsFlightTest {

    @Test
    public void mapTypeFollowAndOrbit() throws Exception {
        // Fine location is granted before the screen opens so follow-me can receive positions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (FlightScreen screen = new FlightScreen()) {
            GPSProtocal gps = screen.activity.gpsProtocal;
            AMap map = ((MapView) screen.view(R.id.map_view)).getMap();
            // The map button comes first; the two broadcasts then switch the map type.
            screen.click(R.id.btn_map);
            screen.activity.sendBroadcast(new android.content.Intent("com.hunuo.map_statellite"));
            screen.idle(0);
            assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
            screen.activity.sendBroadcast(new android.content.Intent("com.hunuo.map_standard"));
            screen.idle(0);
            assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());

            screen.click(R.id.btn_follow);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(22.5);
            location.setLongitude(113.9);
            LocationManager manager = (LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE);
            // A fix at 22.5, 113.9 reaches the activity through the shadowed LocationManager.
            shadowOf(manager).simulateLocation(location);
            screen.idle(0);
            assertEquals(1, gps.followMe);
            byte[] follow = gps.getFollowData();
            // Bytes 3 to 6 carry longitude times 1e7 little-endian: 113.9 gives 1139000000; the
            // top byte is left unmasked so its sign carries into the int.
            assertEquals(1139000000, (follow[3] & 0xff) | (follow[4] & 0xff) << 8 | (follow[5] & 0xff) << 16 | follow[6] << 24);
            // Bytes 7 to 10 carry latitude the same way: 22.5 gives 225000000.
            assertEquals(225000000, (follow[7] & 0xff) | (follow[8] & 0xff) << 8 | (follow[9] & 0xff) << 16 | follow[10] << 24);

            Thread.sleep(300);
            screen.click(R.id.btn_orbit);
            gps.circleNumber = 4; // radius 60 and four circles each keep their bits
            byte[] orbit = gps.getSurroundData();
            // Radius 60 (0x3c) is split across the high nibble of byte 13 (0xc) and the low nibble
            // of byte 14 (0x3).
            assertEquals(60, (orbit[13] & 0xf0) >> 4 | (orbit[14] & 0x0f) << 4);
            // The circle count takes the high nibble of byte 14, so counts above 15 do not fit.
            assertEquals(4, (orbit[14] & 0xf0) >> 4);
            // An 0x83 reply of 0 leaves the orbit off; only a reply of 1 sets circleFly.
            FlightScreen.sendToApp('X', 0x83, 1, 0);
            Thread.sleep(300);
            screen.idle(0);
            assertEquals(0, gps.circleFly);
            FlightScreen.sendToApp('X', 0x83, 1, 1);
            screen.until(() -> gps.circleFly == 1);
            screen.click(R.id.btn_orbit); // a second tap ends the orbit
            assertEquals(0, gps.circleFly);
        }
    }

    @Test
    public void waypointsGoOutOneByOneAsTheyAreAcknowledged() throws Exception {
        try (FlightScreen screen = new FlightScreen()) {
            GPSProtocal gps = screen.activity.gpsProtocal;
            // Points closer to the last one than this are dropped: with 10, a click 5.6 m away is
            // rejected and one about 56 m away is kept.
            MainActivity.Point_sampling_accuracy = 10;
            // Before the waypoint button is pressed, map clicks add no points.
            screen.activity.onMapClick(new LatLng(22.5, 113.9)); // not in waypoint mode yet
            screen.click(R.id.btn_waypoint);
            screen.activity.onMapClick(new LatLng(22.5, 113.9));
            screen.activity.onMapClick(new LatLng(22.50005, 113.9)); // 5.6 m from the last: too near
            screen.activity.onMapClick(new LatLng(22.5005, 113.9));
            assertEquals(2, screen.activity.waypoints.size());
            // Kept points are numbered from 1 in order of placement.
            assertEquals(2, screen.activity.waypoints.get(1).pointNum);

            Thread.sleep(300);
            // Go sends the first waypoint and sets pointNum to 1.
            screen.click(R.id.btn_go);
            assertEquals(1, gps.pointNum);
            FlightScreen.sendToApp('X', 0x84, 1, 2); // not the number sent
            Thread.sleep(300);
            screen.idle(0);
            assertEquals(1, gps.pointNum);
            // An acknowledgement naming the point just sent moves on to point 2; pointFly stays 0
            // until the last point is acknowledged.
            FlightScreen.sendToApp('X', 0x84, 1, 1);
            screen.until(() -> gps.pointNum == 2);
            assertEquals(0, gps.pointFly);
            FlightScreen.sendToApp('X', 0x84, 1, 2);
            screen.until(() -> gps.pointFly == 1);
            // Clearing the waypoints also ends the waypoint flight.
            screen.click(R.id.btn_clear);
            assertEquals(0, gps.pointFly);
        }
    }
}
