/*
 * Mutable holder of a music name, time and resource id.
 */
package com.valbetec.data;

public class DouYingDate {
    public String musicName ="";
    public int musicTime = 0;
    public int rawResource = 0;
}
