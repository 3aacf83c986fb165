/*
 * Receives UDP datagrams on port 5555 on a background thread and hands each one, copied to its
 * exact length, to the registered HnRtUdpInterface. init must run first: it creates the Wi-Fi
 * multicast lock and starts the receiving thread. releaseResource closes the socket, which makes
 * the blocked receive throw and ends that thread through its catch block. The callback can be set
 * or swapped at any time and is checked for null on each packet.
 */
package com.obdafen.hndevice.socket;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class HnRtUdp {
    private static final String TAG = "CCC-HnRtUdp";
    /**
     * Eagerly created single instance; getInstance always returns it.
     */
    private static final HnRtUdp hnRtUdp = new HnRtUdp();
    private boolean isReceive;
    private DatagramSocket datagramSocket;

    private HnRtUdpInterface hnRtUdpInterface;

    private WifiManager.MulticastLock lock;

    private HnRtUdp() {
    }

    public static HnRtUdp getInstance() {
        return hnRtUdp;
    }

    public void init(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = manager.createMulticastLock("test wifi");

        new Thread(() -> {
            try {
                datagramSocket = new DatagramSocket(5555);
                datagramSocket.setReceiveBufferSize(65536);
                isReceive = true;
                // Datagrams longer than 64000 bytes are cut to the buffer size by receive, and
                // this one buffer is reused for every packet.
                byte[] data = new byte[64000];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                while (isReceive) {
                    // The multicast lock is held only around the blocking receive, so Wi-Fi
                    // delivers multicast frames while waiting; a receive ended by
                    // releaseResource lets it go too.
                    lock.acquire();
                    try {
                        datagramSocket.receive(packet);
                    } finally {
                        lock.release();
                    }

                    Log.d(TAG, "init: 接收到图像数据长度" + packet.getLength());

                    if (hnRtUdpInterface != null) {
                        int len = packet.getLength();
                        // Copy only the received bytes so the listener keeps its own array after
                        // the next receive overwrites data, e.g. a 1200-byte packet gives a
                        // 1200-byte array.
                        byte[] packetData = new byte[len];
                        System.arraycopy(data, 0, packetData, 0, len);

                        hnRtUdpInterface.receiveRtUdpCallback(packetData);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "HnRtUdp异常" + e.toString());
            }
        }).start();
    }

    public void releaseResource() {
        if (datagramSocket != null) {
            datagramSocket.close();
            datagramSocket = null;
        }
    }

    public void setHnRtUdpInterface(HnRtUdpInterface hnRtUdpInterface) {
        this.hnRtUdpInterface = hnRtUdpInterface;
    }
}
