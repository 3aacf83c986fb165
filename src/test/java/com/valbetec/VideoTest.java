/*
 * Checks the flight screen's video path. M-JPEG frames from a Drone object started in this JVM
 * must render, and a photo with a sticker must be saved. Frames split over several packets must
 * not leave a thread per frame, and H.264 frames must cope with out-of-order packets, series gaps,
 * periodic picture capture and a new surface. GraphicsMode NATIVE makes Robolectric use real
 * native graphics, so JPEGs are really decoded and pixel colours can be checked. HnDevice is a
 * shared singleton, so the H.264 test sets its deviceType by reflection and restores DEFAULT in
 * finally.
 */
package com.valbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.DeviceTypeEnum;
import com.obdafen.hndevice.HnDevice;
import com.obdafen.hndevice.opengles.imagedata.h264.ImageDataH264Factory;
import com.obdafen.hndevice.opengles.imagedata.mj.ImageDataMjFactory;
import com.obdafen.hndevice.opengles.view.HnGlSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import drone.Drone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    /**
     * Only names made of exactly 14 digits plus .jpg count, such as 12345678901234.jpg, so other
     * files in the folder are ignored. listFiles gives null for a missing or unreadable folder,
     * and that is turned into an empty array.
     */
    private static File[] photos(File dir) {
        File[] files = dir.listFiles((d, name) -> name.matches("\\d{14}\\.jpg"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void mjpegFramesRenderAndPhotosAreSaved() throws Exception {
        // The camera board listens on TCP 5252 inside this JVM; finally stops it even when an
        // assertion fails.
        Drone drone = new Drone();
        drone.startCameraBoard(5252);
        try (FlightScreen screen = new FlightScreen()) {
            HnGlSurfaceView video = screen.view(R.id.hn_gl_view);
            screen.until(() -> video.frameCount > 2);
            // the render thread's calls; GLES20 is a no-op here
            video.onSurfaceCreated();
            video.onSurfaceChanged(640, 360);
            video.onDrawFrame();
            screen.idle(1000);
            assertTrue(((TextView) screen.view(R.id.tv_link)).getText().toString().contains("画面"));

            File dir = new File(AppData.Path_Photo_Video_Save);
            // Earlier photos are deleted so that exactly one matching file can be counted after
            // takePhoto.
            for (File old : photos(dir)) {
                old.delete();
            }
            // The sticker is a solid red 4x4 bitmap; the saved photo is later expected to be
            // 1280x720 and red at its centre.
            Bitmap sticker = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            sticker.eraseColor(Color.RED);
            assertTrue(video.takePhoto(true, sticker));
            File[] saved = photos(dir);
            assertEquals(1, saved.length);
            byte[] jpeg = java.nio.file.Files.readAllBytes(saved[0].toPath());
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(1280, photo.getWidth());
            assertEquals(720, photo.getHeight());
            int pixel = photo.getPixel(640, 360);
            // JPEG compression shifts colours, so red above 230 with green and blue below 30 is
            // accepted as red.
            assertTrue(Color.red(pixel) > 230 && Color.green(pixel) < 30 && Color.blue(pixel) < 30);
            // A copy with the same name is also expected in DCIM/Camera on external storage.
            assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + saved[0].getName()).exists());
        } finally {
            drone.stop();
        }
    }

    /**
     * Builds a datagram in the layout streamVideo sends: 9 header bytes, of which [1] is the
     * series, [2] the frame id, [3] the packet index and [4] the packet count, and the rest stay
     * zero; the payload follows. Each value is cut to its low 8 bits, so 256 would become 0.
     */
    private static byte[] packet(int series, int frameId, int index, int count, int... payload) {
        byte[] packet = new byte[9 + payload.length];
        packet[1] = (byte) series;
        packet[2] = (byte) frameId;
        packet[3] = (byte) index;
        packet[4] = (byte) count;
        for (int i = 0; i < payload.length; i++) {
            packet[9 + i] = (byte) payload[i];
        }
        return packet;
    }

    @Test
    public void framesInSeveralPacketsLeaveNoThreadEach() {
        // activeCount is only an estimate, so the check allows up to 9 extra threads. The 40
        // rounds give mj two complete packets per frame and h264 only packet 0 of 2, so a thread
        // kept for each frame would pass that margin.
        int threads = Thread.activeCount();
        ImageDataMjFactory mj = new ImageDataMjFactory();
        ImageDataH264Factory h264 = new ImageDataH264Factory();
        for (int id = 0; id < 40; id++) {
            mj.addData(packet(id, id, 0, 2, 1));
            mj.addData(packet(id, id, 1, 2, 2));
            h264.addData(packet(id, id, 0, 2, 1));
        }
        assertTrue(Thread.activeCount() < threads + 10);
    }

    @Test
    public void h264FramesAreReassembledAndLossOrANewSurfaceWaitsForAKeyFrame() throws Exception {
        Field type = HnDevice.class.getDeclaredField("deviceType");
        type.setAccessible(true);
        type.set(HnDevice.getInstance(), DeviceTypeEnum.H264);
        try (FlightScreen screen = new FlightScreen()) {
            HnGlSurfaceView video = screen.view(R.id.hn_gl_view);
            // no surface to decode into yet
            video.receiveRtUdpCallback(packet(0, 6, 0, 1, 0, 0, 0, 1, 0x65, 0x88));
            assertEquals(0, video.frameCount);
            video.onSurfaceCreated();
            video.onSurfaceChanged(640, 360);
            // a key frame in two packets, the second arriving first
            video.receiveRtUdpCallback(packet(1, 7, 1, 2, 0, 0, 0, 1, 0x65, 0x88, 0x84));
            // Packet 1 of 2 alone leaves the frame incomplete, so the count stays at 0 until
            // packet 0 arrives at 386.
            assertEquals(0, video.frameCount);
            video.receiveRtUdpCallback(packet(1, 7, 0, 2, 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e));
            assertEquals(1, video.frameCount);
            // Series 2 follows series 1 directly, so this one-packet frame raises the count to 2.
            video.receiveRtUdpCallback(packet(2, 8, 0, 1, 0, 0, 0, 1, 0x41, 0x9a));
            assertEquals(2, video.frameCount);
            // the data series jumps: frames are dropped until the next key frame
            video.receiveRtUdpCallback(packet(20, 9, 0, 1, 0, 0, 0, 1, 0x41, 0x9b));
            video.receiveRtUdpCallback(packet(21, 10, 0, 1, 0, 0, 0, 1, 0x41, 0x9c));
            assertEquals(2, video.frameCount);
            // The count moves from 2 to 3 only at this frame, although series 21 and 22 are
            // consecutive.
            video.receiveRtUdpCallback(packet(22, 11, 0, 1, 0, 0, 0, 1, 0x65, 0x88));
            assertEquals(3, video.frameCount);

            // gesture capture gets the picture read back, once each 2.5 s
            List<Bitmap> pictures = new ArrayList<>();
            video.setAiInterface(pictures::add);
            video.onDrawFrame();
            video.onDrawFrame();
            // Two draws in a row give one picture because the second one falls within 2.5 s; after
            // idling 2500 ms, a third draw gives the second picture.
            assertEquals(1, pictures.size());
            screen.idle(2500);
            video.onDrawFrame();
            assertEquals(2, pictures.size());

            // the screen comes back with a new surface: a decoder for it at the next key frame
            Object decoder = DeviceLinkTest.field(video, "h264Decoder");
            // onSurfaceCreated is called again without onSurfaceChanged: the frame at 410 is not
            // counted (still 3), and the one at 412 makes 4 with a different h264Decoder object.
            video.onSurfaceCreated();
            video.receiveRtUdpCallback(packet(23, 12, 0, 1, 0, 0, 0, 1, 0x41, 0x9d));
            assertEquals(3, video.frameCount);
            video.receiveRtUdpCallback(packet(24, 13, 0, 1, 0, 0, 0, 1, 0x65, 0x88));
            assertEquals(4, video.frameCount);
            assertNotSame(decoder, DeviceLinkTest.field(video, "h264Decoder"));
            // assertSame checks that the decoder now targets the current decoderSurface object
            // itself.
            assertSame(DeviceLinkTest.field(video, "decoderSurface"), DeviceLinkTest.field(video, "decoderTarget"));
        } finally {
            type.set(HnDevice.getInstance(), DeviceTypeEnum.DEFAULT);
        }
    }
}
