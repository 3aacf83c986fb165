/*
 * Receives the device events that HnDevice decodes from TCP reports, one method per event.
 */
package com.obdafen.hndevice;

public interface HnDeviceInterface {

    void sdCardFormatError();

    void sdCardIsFull();

    void remoteControlTakePhoto();

    void remoteControlRecording();

    void wifiOccupy();

    void deviceTypeCallBack();

}
