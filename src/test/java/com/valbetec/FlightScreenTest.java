/*
 * Drives the flight screen through its views and checks the control frame, telemetry line,
 * settings pages and photo toasts that follow. Each read of the control frame first advances the
 * main looper 50 ms, one control timer tick. Stick touches go to the RockerButton views, which
 * take up a new value only when drawn. Steps write MainActivity statics and the setting
 * preferences, which later steps and the screen read back.
 */
package com.valbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdafen.hndevice.ai.AiThread;
import com.valbetec.activity.MainActivity;
import com.valbetec.adapter.DaTouTieAdapter;
import com.valbetec.mywidget.RockerButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlightScreenTest {

    /**
     * One 50 ms tick builds a fresh frame; bytes 3, 4 and 5 carry roll, pitch and throttle and
     * byte 9 holds flag bits.
     */
    private static byte[] frame(FlightScreen screen) {
        screen.idle(50);
        return screen.activity.gpsProtocal.getControlData();
    }

    private static void touch(RockerButton stick, int action) {
        touch(stick, action, 0);
    }

    /**
     * A touch across the middle of the stick at height y, then a frame drawn (the stick reads its
     * value there).
     */
    private static void touch(RockerButton stick, int action, float y) {
        // x is the stick's horizontal centre and y 0 its top edge, so the default touch is the
        // stick pushed fully up.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, stick.getWidth() / 2f, y, 0));
        // Drawing onto a throwaway bitmap is what makes the stick compute its value from the
        // touch.
        stick.draw(new Canvas(Bitmap.createBitmap(stick.getWidth(), stick.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void pushUpAndLetGo(RockerButton stick) {
        touch(stick, MotionEvent.ACTION_DOWN);
        touch(stick, MotionEvent.ACTION_UP);
    }

    @Test
    public void sticksButtonsAndCalibrationFillTheControlFrame() throws Exception {
        try (FlightScreen screen = new FlightScreen()) {
            RockerButton left = screen.view(R.id.rocker_left);
            RockerButton right = screen.view(R.id.rocker_right);
            pushUpAndLetGo(left);
            byte[] control = frame(screen);
            assertTrue((control[5] & 0xff) > 240); // throttle, left stick (mode 2), kept when let go
            assertEquals(128, control[4] & 0xff); // pitch
            // Setting mode true switches to mode 1, where the sticks swap roles; commit writes
            // synchronously so the next frame sees it.
            screen.activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("mode", true).commit();
            pushUpAndLetGo(right);
            // The right stick, pushed up and released, keeps its throttle, while the left is held
            // at the top for pitch.
            touch(left, MotionEvent.ACTION_DOWN);
            control = frame(screen);
            assertTrue((control[5] & 0xff) > 240); // mode 1: the right stick is the throttle
            assertTrue((control[4] & 0xff) > 240); // and the left one pitch
            touch(left, MotionEvent.ACTION_UP);
            assertEquals(128, frame(screen)[4] & 0xff); // which springs back
            // A touch at mid-height puts both axes of the stick at the centre value 128.
            touch(left, MotionEvent.ACTION_DOWN, left.getHeight() / 2f);
            control = frame(screen);
            assertEquals(128, control[4] & 0xff); // held at the middle of the view: pitch
            assertEquals(128, control[3] & 0xff); // and roll in the middle
            touch(left, MotionEvent.ACTION_DOWN);
            touch(left, MotionEvent.ACTION_CANCEL);
            assertEquals(128, frame(screen)[4] & 0xff); // a cancelled touch lets go too

            screen.click(R.id.btn_takeoff);
            // After a takeoff click the 0x08 bit stays set for ten ticks (500 ms on the looper
            // clock) and clears on the eleventh.
            for (int i = 0; i < 10; i++) {
                assertEquals(0x08, frame(screen)[9] & 0x08);
            }
            assertEquals(0, frame(screen)[9] & 0x08);

            // Calibration state 2 shows up as 0x02 in the low two flag bits; after 600 ms more
            // both bits clear and the static returns to 0.
            MainActivity.send_function_state = 2;
            assertEquals(0x02, frame(screen)[9] & 0x03); // magnetometer calibration
            screen.idle(600);
            assertEquals(0, frame(screen)[9] & 0x03);
            assertEquals(0, MainActivity.send_function_state);
        }
    }

    @Test
    public void telemetryReplyShowsOnTheTelemetryLine() throws Exception {
        try (FlightScreen screen = new FlightScreen()) {
            // Lets the screen's UDP receiver bind before the reply is sent.
            Thread.sleep(300);
            // A real-time 1 frame: roll raw 180 (level), battery 88 split as 6 bits and 2,
            // satellites 9 split as 3 bits and the rest.
            FlightScreen.sendToApp('X', 0x8b, 11, 180, 0, 0xa0, 0, 0, (88 & 0x3f) << 2, 88 >> 6, 0, (9 & 7) << 5, 9 >> 3, 0);
            TextView telemetry = screen.view(R.id.tv_telemetry);
            screen.until(() -> telemetry.getText().toString().startsWith("电量:88 卫星:9 "));
        }
    }

    @Test
    public void settingsPanelShowsEachPageAndSavesParametersOnClose() {
        try (FlightScreen screen = new FlightScreen()) {
            // The settings button opens on the page holding the mode checkbox; each tab then shows
            // its own page.
            screen.click(R.id.btn_setting);
            assertTrue(screen.view(R.id.cb_mode1).isShown());
            screen.click(R.id.tab_2);
            assertTrue(screen.view(R.id.fyd_sb_handianjingdu).isShown());
            screen.click(R.id.tab_3);
            assertTrue(screen.view(R.id.cb_720p).isShown());
            screen.click(R.id.tab_1);
            ((EditText) screen.view(R.id.et_high)).setText("150");
            ((EditText) screen.view(R.id.et_time)).setText("45");
            ((EditText) screen.view(R.id.et_radius)).setText("2");
            // Closing the panel clamps and stores the values: height 150 becomes 100, time 45
            // stays, radius 2 becomes 5, written back to the field and to the et_radius
            // preference.
            screen.click(R.id.btn_setting_close);
            assertEquals(100, MainActivity.waypointHideMax);
            assertEquals(45, MainActivity.waypointTimeMax);
            assertEquals(5, MainActivity.surroundRadiusMax);
            assertEquals("100", ((EditText) screen.view(R.id.et_high)).getText().toString());
            assertEquals("5", screen.activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("et_radius", ""));

            // the page made again has one receiver; a number too long for an int is cut to three digits
            screen.click(R.id.tab_0);
            screen.click(R.id.tab_1);
            // Leaving and reopening the parameter page still leaves a single receiver for
            // com.ihunuo.moren.
            assertEquals(1, shadowOf(screen.activity.getApplication()).getReceiversForIntent(new Intent("com.ihunuo.moren")).size());
            ((EditText) screen.view(R.id.et_radius)).setText("99999999999");
            screen.click(R.id.btn_setting_close);
            // The digits cut to 999, which is then held to 100.
            assertEquals(100, MainActivity.surroundRadiusMax);
        }
    }

    @Test
    public void resetDialogResetsTheParameterPage() {
        try (FlightScreen screen = new FlightScreen()) {
            screen.click(R.id.btn_setting);
            screen.click(R.id.tab_1);
            EditText high = screen.view(R.id.et_high);
            high.setText("80");
            screen.click(R.id.tab_0);
            // The reset view opens a confirmation dialog; only its positive button resets the
            // parameter page.
            screen.click(R.id.ll_moren);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Delivers what the confirmation posted, after which the height field shows 60 instead
            // of 80.
            screen.idle(0);
            assertEquals("60", high.getText().toString());
        }
    }

    @Test
    public void remotePhotoAndGesturePhotoTakePhotos() throws Exception {
        // The adapter's static choice carries over between tests in one process, so it is set to
        // -1 before the screen opens.
        DaTouTieAdapter.chooseNum = -1;
        try (FlightScreen screen = new FlightScreen()) {
            // Lets the UDP receiver bind before the remote-control frame is sent.
            Thread.sleep(300);
            int toasts = ShadowToast.shownToastCount();
            // A 0x8e frame with its photo byte set gives one toast.
            FlightScreen.sendToApp('X', 0x8e, 2, 1, 0);
            screen.until(() -> ShadowToast.shownToastCount() == toasts + 1);
            // The gesture-photo broadcast goes through the same photo path; idle(0) delivers it,
            // giving a second toast.
            screen.activity.sendBroadcast(new Intent(AiThread.MSG_AI_PHOTO));
            screen.idle(0);
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
            // no frame has come yet, so takePhoto says it could not
            assertEquals("拍照失败", ShadowToast.getTextOfLatestToast());
        }
    }
}
