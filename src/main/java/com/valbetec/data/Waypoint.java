/*
 * Mutable waypoint record; altitude, speed and time default to 10, 10 and 5.
 */
package com.valbetec.data;

public class Waypoint {
    public int pointNum;
    public String markerId;
    public double pointGpsLat;
    public double pointGpsLon;
    public int pointAltitude = 10;
    public int pointSpeed = 10;
    public int pointTime = 5;

}
