/*
 * Receives rebuilt MJ frames as a shared buffer and a valid length.
 */
package com.obdafen.hndevice.opengles.imagedata.mj;

public interface ImageDataItemMjInterface {

    void imageDataCallback(byte[] data, int length);
}
