/*
 * Opens the flight screen the way the app does: the launch activity is set up, its start view
 * clicked, and MainActivity built from the intent that click started. close tears down both
 * activities, MainActivity first. The helpers keep two clocks apart. idle moves only the main
 * looper's simulated clock, until also sleeps in real time so socket threads can deliver, and
 * sendToApp writes one UDP datagram to loopback port 5013.
 */
package com.valbetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.valbetec.activity.LaunchActivity;
import com.valbetec.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The flight screen as the app opens it: the launch screen, then "start".
 */
final class FlightScreen implements AutoCloseable {
    final ActivityController<LaunchActivity> launch;
    final ActivityController<MainActivity> main;
    final MainActivity activity;

    FlightScreen() {
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        launch.get().findViewById(R.id.ll_start).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(launch.get()).getNextStartedActivity()).setup();
        activity = main.get();
    }

    <T extends View> T view(int id) {
        // T is inferred from the caller's assignment, so asking for the wrong view type fails with
        // a ClassCastException there.
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        // idle(0) runs whatever the click posted that is already due, so its effects are visible
        // when click returns.
        idle(0);
    }

    /**
     * Runs the main looper for ms of its clock (the control timer ticks every 50 ms).
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms on both the looper clock and real time, about 5 s, before
        // asserting.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends a flight controller reply to the app's port 5013, as the drone would.
     */
    static void sendToApp(int... values) throws Exception {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0x8c (140) is stored as -116, the same byte on the
            // wire.
            frame[i] = (byte) values[i];
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 5013));
        }
    }

    @Override
    public void close() {
        // MainActivity goes first, as it was started from the launch activity.
        main.pause().stop().destroy();
        launch.pause().stop().destroy();
    }
}
