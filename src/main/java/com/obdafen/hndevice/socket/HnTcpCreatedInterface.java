/*
 * Called after the TCP connection and its streams are open, on the read thread.
 */
package com.obdafen.hndevice.socket;

public interface HnTcpCreatedInterface {
    void createdSuccess();
}
