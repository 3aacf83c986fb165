/*
 * Exercises both device links end to end over local sockets. The first test drives HnDevice's TCP
 * control link and UDP video against a Drone camera board on port 5252. The second feeds
 * hand-built flight controller frames to UdpHelper on port 5013 and checks what GPSProtocal
 * decodes and broadcasts. The static await and field helpers are also used by other tests: await
 * polls in real time, and field reads private state by reflection.
 */
package com.valbetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;

import com.obdafen.hndevice.DeviceTypeEnum;
import com.obdafen.hndevice.HnDevice;
import com.obdafen.hndevice.HnDeviceInterface;
import com.obdafen.hndevice.opengles.imagedata.mj.ImageDataMjFactory;
import com.obdafen.hndevice.socket.HnRtUdp;
import com.valbetec.udp.GPSProtocal;
import com.valbetec.udp.UdpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import drone.Drone;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more, so a timeout fails
     * the test instead of hanging.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass is not found and this throws.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cameraBoardLinkReportsAndVideo() throws Exception {
        Drone drone = new Drone();
        // The board listens on 5252 and must be up before HnDevice connects to it.
        drone.startCameraBoard(5252);
        HnDevice device = HnDevice.getInstance();
        // A one-element array lets the anonymous callback count while the variable stays
        // effectively final.
        int[] sdFull = new int[1];
        device.setHnDeviceInterface(new HnDeviceInterface() {
            public void sdCardFormatError() {
            }

            public void sdCardIsFull() {
                sdFull[0]++;
            }

            public void remoteControlTakePhoto() {
            }

            public void remoteControlRecording() {
            }

            public void wifiOccupy() {
            }

            public void deviceTypeCallBack() {
            }
        });
        BlockingQueue<byte[]> jpegs = new LinkedBlockingQueue<>();
        ImageDataMjFactory factory = new ImageDataMjFactory();
        // Each picture is copied to exactly length bytes before it is queued, so decoding later
        // sees only that picture.
        factory.setImageDataItemMjInterface((data, length) -> jpegs.add(java.util.Arrays.copyOf(data, length)));
        // Video datagrams received by HnRtUdp go to the MJPEG factory, which hands each complete
        // picture to the queue above.
        HnRtUdp.getInstance().setHnRtUdpInterface(factory::addData);
        try {
            // The first-connect message is sent from the TCP-created callback, which is registered
            // before initTcp so that it is in place when the link comes up.
            device.getHnTcp().setHnTcpCreatedInterface(device::sendTcpFirstConnect);
            device.initTcp();
            device.initRtUdp(RuntimeEnvironment.getApplication());
            // Reaching M_JPEG shows the board answered the first connect.
            await(() -> device.getDeviceType() == DeviceTypeEnum.M_JPEG);

            device.sendGetSdCardState();
            await(device::isTfCard);
            // The board is told to report a full card, and exactly one sdCardIsFull callback must
            // follow.
            drone.command("sdfull");
            await(() -> sdFull[0] == 1);
            device.sendImageFlip();
            await(() -> {
                try {
                    // A failed reflective read counts as not flipped yet, so await keeps polling.
                    return (boolean) field(device, "isFlip");
                } catch (Exception e) {
                    return false;
                }
            });
            // heartbeats are answered, so the link is never counted offline for long
            Thread.sleep(2500);
            // Over 2.5 s the offline counter has not risen past 1.
            assertTrue((int) field(device, "hnTcpOfflineTime") <= 1);

            device.sendStartPlay();
            // poll returns null after 5 s with no picture, and jpeg.length then throws and fails
            // the test.
            byte[] jpeg = jpegs.poll(5, TimeUnit.SECONDS);
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The board's pictures decode to 320 by 240.
            assertEquals(320, picture.getWidth());
            assertEquals(240, picture.getHeight());

            // the camera board closes the connection: the link no longer counts as connected
            drone.stop();
            await(() -> !device.isConnect());
        } finally {
            // The device and board are shut down even when an assertion fails; drone.stop runs a
            // second time here when it already ran above.
            device.onDestroy();
            drone.stop();
        }
        // the video receive thread, ended by the closed socket, lets the multicast lock go
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) field(HnRtUdp.getInstance(), "lock");
        // The lock is read after onDestroy, and await gives the receive thread time to end.
        await(() -> !lock.isHeld());
    }

    @Test
    public void flightRepliesAreDecodedAndBroadcast() throws Exception {
        // initUdp needs an activity context; a bare Activity is enough here.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GPSProtocal gps = new GPSProtocal();
        UdpHelper udp = UdpHelper.getInstance();
        udp.initUdp(activity, gps);
        try (DatagramSocket drone = new DatagramSocket()) {
            // Gives UdpHelper's receiver time to bind port 5013 before the first datagram.
            Thread.sleep(300);
            // real-time 2: lon 113.9360000, lat -22.5430000, altitude 25, distance 300, speed 7
            int lon = 1139360000;
            int lat = -225430000;
            // Altitude and distance share three bytes as two 12-bit fields; raw altitude 1025
            // decodes to 25, and the distance's low nibble sits above altitude's top bits.
            int alt = 1025;
            int distance = 300;
            // Header 'X', id 0x8c and a length byte of 13 counting the payload: 4 lon, 4 lat, 3
            // altitude/distance, 1 speed (shifted up one bit) and 1 signed velocity.
            byte[] two = {'X', (byte) 0x8c, 13, (byte) lon, (byte) (lon >> 8), (byte) (lon >> 16), (byte) (lon >> 24),
                    (byte) lat, (byte) (lat >> 8), (byte) (lat >> 16), (byte) (lat >> 24), (byte) alt,
                    (byte) ((alt >> 8) | (distance & 0x0f) << 4), (byte) (distance >> 4), (byte) (7 << 1), -3};
            // real-time 1: roll -5, battery 97, armed, 12 satellites
            int roll = 175;
            // Battery 97 starts at bit 2 and spills two bits into the next byte, whose bit 6 is
            // the armed flag; 12 satellites split into 3 bits at the top of one byte and the rest
            // in the next.
            byte[] one = {'X', (byte) 0x8b, 11, (byte) roll, (byte) ((roll >> 8) | (180 & 0x7f) << 1),
                    (byte) ((180 >> 7) | (90 & 0x3f) << 2), (byte) (90 >> 6), 0, (byte) ((97 & 0x3f) << 2),
                    (byte) ((97 >> 6) | 1 << 6), 1, (byte) ((12 & 7) << 5), (byte) (12 >> 3), 0};
            // In order: a frame with no length byte, an unknown id 0x99, a 0x8c frame declaring 20
            // bytes but carrying 3, the two real-time frames, and a 0x8e remote-control frame with
            // photo 1 and recording 0.
            for (byte[] frame : new byte[][]{{'X', (byte) 0x8c}, {'X', (byte) 0x99, 1, 0},
                    {'X', (byte) 0x8c, 20, 1, 2, 3}, two, one, {'X', (byte) 0x8e, 2, 1, 0}}) {
                drone.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 5013));
                // Pausing 100 ms between datagrams keeps them arriving and being handled in order.
                Thread.sleep(100);
            }
            // parsingData sets its fields before each broadcast: wait for the last broadcast itself
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == 3);
        } finally {
            // Stopping in finally frees port 5013 for other tests even after a failure.
            udp.stop();
        }
        // The 1e-7 tolerance is one unit of the 1e7 scale the frame uses.
        assertEquals(113.936, gps.airplaneLon, 1e-7);
        assertEquals(-22.543, gps.airplaneLat, 1e-7);
        assertEquals(25, gps.altitude);
        assertEquals(300, gps.distance);
        assertEquals(7, gps.speed);
        assertEquals(-3, gps.velocity);
        assertEquals(-5f, gps.attitudeRoll, 0);
        assertEquals(0f, gps.attitudePitch, 0);
        assertEquals(90f, gps.attitudeYaw, 0);
        assertEquals(97, gps.batVal);
        assertEquals(1, gps.armed);
        assertEquals(12, gps.gpsNum);
        assertEquals(1, gps.flyMode);
        assertEquals(1, gps.remote_photo);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        String[] actions = broadcasts.stream().map(Intent::getAction).toArray(String[]::new);
        // the short frame, the unknown id and the frame shorter than its length byte said nothing
        assertArrayEquals(new String[]{"com.hunuo.response.two", "com.hunuo.response.one",
                "com.hunuo.response.remote.control"}, actions);
        // The remote-control frame's second payload byte was 0, so recording stays off.
        assertFalse(gps.remote_recording == 1);
    }
}
