/*
 * Owns the single UDP socket that receives aircraft frames and sends frames to AppData.DEVICE_IP,
 * using port 5013 both ways. initUdp must run first: its background thread binds the socket and
 * loops, passing each datagram to GPSProtocal.parsingData, and any send before that binding is
 * dropped. Each send call starts a new short-lived thread, and all sends share the socket and the
 * Wi-Fi multicast lock with the receive loop. stop ends the loop, closes the socket and clears the
 * singleton, so the next getInstance builds a fresh helper.
 */
package com.valbetec.udp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obdafen.hndevice.AppData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpHelper {

    private DatagramSocket socket = null;
    private int port = 5013;
    private WifiManager.MulticastLock lock;
    private Runnable mReceive;
    /**
     * Checked only between receives; stop() also closes the socket so that a blocked receive
     * returns.
     */
    private boolean isRun = true;
    /**
     * Only the most recently started thread of each kind is kept in these fields.
     */
    private static SendControlThread sendControlThread;
    private static SendFollowThread sendFollowThread;
    private static SendSurroundThread sendSurroundThread;
    private static SendWaypointThread sendWaypointThread;
    private UdpHelper() {
    }

    private static UdpHelper udpHelper;

    /**
     * Lazily creates the shared helper; after stop() the field is null again, so a later call
     * returns a new instance with isRun reset to true.
     */
    public static UdpHelper getInstance() {
        if (udpHelper == null) {
            udpHelper = new UdpHelper();
        }
        return udpHelper;
    }

    public void initUdp(Activity activity, GPSProtocal gpsProtocal) {
        WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = manager.createMulticastLock("test wifi");

        mReceive = new Runnable() {
            @Override
            public void run() {
                try {
                    // The receive thread binds the socket. If binding fails, the field stays null
                    // and the loop below exits on its first pass.
                    socket = new DatagramSocket(port);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                // One 100-byte buffer is reused for every receive, so longer datagrams are cut to
                // 100 bytes.
                byte[] buf = new byte[100];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);//接收
                while (isRun) {
                    // The multicast lock is held only while waiting for a datagram and is released
                    // before parsing.
                    lock.acquire();
                    if (socket == null) {
                        lock.release();
                        return;
                    }
                    try {
                        socket.receive(recv);//接收数据
                    } catch (IOException e) {
                        e.printStackTrace();
                        // nothing came: the last datagram is not handled again
                        lock.release();
                        continue;
                    }
                    byte[] data = recv.getData();
                    int len = recv.getLength();
                    lock.release();
                    // Copies out exactly the received length, because the shared buffer is
                    // overwritten by the next receive and may still hold bytes from a longer
                    // earlier datagram.
                    byte[] buffer = new byte[len];
                    System.arraycopy(data, 0, buffer, 0, len);
                    try {
                        gpsProtocal.parsingData(gpsProtocal, buffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        new Thread(mReceive).start();
    }

    // 发送定时发送数据
    public void sendControlData(byte[] sendData) {
        // Each call starts a new thread for one send, so the call returns at once, and two sends
        // may reach the socket in either order.
        sendControlThread = new SendControlThread(sendData);
        sendControlThread.start();
    }
    private class SendControlThread extends Thread {
        byte[] sendData;

        SendControlThread(byte[] sendData) {
            this.sendData = sendData;
        }

        @Override
        public void run() {
            super.run();
            socketSend(sendData);
        }
    }

    public void sendFollowData(byte[] sendData) {
        sendFollowThread = new SendFollowThread(sendData);
        sendFollowThread.start();
    }
    private class SendFollowThread extends Thread {
        byte[] sendData;

        SendFollowThread(byte[] sendData) {
            this.sendData = sendData;
        }

        @Override
        public void run() {
            super.run();
            socketSend(sendData);
        }
    }

    public void sendSurroundData(byte[] sendData) {
        sendSurroundThread = new SendSurroundThread(sendData);
        sendSurroundThread.start();
    }
    private class SendSurroundThread extends Thread {
        byte[] sendData;

        SendSurroundThread(byte[] sendData) {
            this.sendData = sendData;
        }

        @Override
        public void run() {
            super.run();
            socketSend(sendData);
        }
    }

    public void sendWaypointData(byte[] sendData) {
        sendWaypointThread = new SendWaypointThread(sendData);
        sendWaypointThread.start();
    }
    private class SendWaypointThread extends Thread {
        byte[] sendData;

        SendWaypointThread(byte[] sendData) {
            this.sendData = sendData;
        }

        @Override
        public void run() {
            super.run();
            socketSend(sendData);
        }
    }

    private void socketSend(byte[] buffer) {
        Log.i("发送数据：", GPSProtocal.byteToHex(buffer));
        // Frames are dropped until the receive thread has bound the socket, and again after
        // stop(). Read once, because stop() may clear the field meanwhile.
        DatagramSocket socket = this.socket;
        if (socket == null) {
            return;
        }
        try {
            // The target address is looked up from AppData.DEVICE_IP on every send, and the
            // destination port is the same as the local port.
            InetAddress address = InetAddress.getByName(AppData.DEVICE_IP);
            DatagramPacket sendData = new DatagramPacket(buffer, buffer.length, address, port);
            sendData.setData(buffer);
            lock.acquire();
            try {
                socket.send(sendData);
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Order matters: isRun is cleared before the socket is closed, so the receive loop, woken by
     * the exception from the closed socket, sees false and exits.
     */
    public void stop() {
        isRun = false;
        udpHelper = null;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
