/*
 * Callbacks for rebuilt H264 frames and for gaps in the series numbers.
 */
package com.obdafen.hndevice.opengles.imagedata.h264;

public interface ImageDataItemH264Interface {

    void imageDataCallback(byte[] data, int length);

    void onPacketLossListener();
}
