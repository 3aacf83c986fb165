/*
 * Formats byte arrays as hex text for logging, writing each byte as two lowercase digits followed
 * by a comma and two spaces.
 */
package com.obdafen.hndevice.utils;

public class CommonUtils {
    public static int num = 0;

    /**
     * For {0x0A, (byte) 0xFF} it returns "0a,  ff,  "; null or empty input returns null, not an
     * empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src != null && src.length > 0) {
            for (byte aSrc : src) {
                int v = aSrc & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
                stringBuilder.append(",  ");
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Same format, but it stops after the first ten bytes; num counts them and is reset to 0 on
     * both exits, so a 12-byte array gives ten entries.
     */
    public static String bytesToHexStringTopTen(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src != null && src.length > 0) {
            for (byte aSrc : src) {
                int v = aSrc & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
                stringBuilder.append(",  ");

                num += 1;
                if (num == 10) {
                    num = 0;
                    break;
                }
            }
            num = 0;
            return stringBuilder.toString();
        }
        return null;
    }
}
