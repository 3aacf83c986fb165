/*
 * Receives each chunk read from the TCP socket; len equals bytes.length.
 */
package com.obdafen.hndevice.socket;

public interface HnTcpReceiveInterface {
    void tcpReceiveCallback(byte[] bytes, int len);
}
