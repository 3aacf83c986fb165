/*
 * Device video format reported by command 0x32; DEFAULT covers any unrecognised value.
 */
package com.obdafen.hndevice;

public enum DeviceTypeEnum {
    DEFAULT, M_JPEG, H264
}
