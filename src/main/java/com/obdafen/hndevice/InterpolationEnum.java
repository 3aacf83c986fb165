/*
 * Resolution modes decoded from device value bytes 1 to 4; DEFAULT otherwise.
 */
package com.obdafen.hndevice;

public enum InterpolationEnum {
    DEFAULT, P480, P720, P1080, P4K
}
