/*
 * Callback for one received UDP packet, called on the receiving thread.
 */
package com.obdafen.hndevice.socket;

public interface HnRtUdpInterface {
    void receiveRtUdpCallback(byte[] packetData);
}
