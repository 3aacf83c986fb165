/*
 * Builds the fixed-layout UDP frames sent to the aircraft and decodes the frames it sends back,
 * keeping both directions as public fields on one shared object. Callers set the outgoing fields
 * and call a get...Data method, which packs them bit by bit into a frame that starts with 'h' and
 * ends in an XOR byte over everything after that header. Incoming datagrams go through
 * parsingData, which checks the declared length and picks a decoder by the type byte. The decoder
 * writes the values into the object, and an app-wide broadcast is then sent so other parts of the
 * app can read the new values.
 */
package com.valbetec.udp;

import android.content.Intent;
import android.util.Log;

import com.valbetec.data.MyApplication;
import com.valbetec.data.Waypoint;

public class GPSProtocal {

    /********************发给飞机**********************/
    public int roll = 128;
    public int pitch = 128;
    public int throttle = 128;
    public int yaw = 128;
    public int trimRoll = 32;
    public int trimPitch = 32;
    /**
     * Mode and command flags, each packed as one bit, except pTZ_H and pTZ_V, which take bits 4-5
     * and 6-7 of byte 10.
     */
    public int fastMode = 1;
    public int cFMode = 0;
    public int flipMode = 0;
    public int gpsMode = 0;
    public int levelCor = 0;
    public int magCor = 0;
    public int lockUnlock = 0;
    public int autoTakeoff = 0;
    public int autoLand = 0;
    public int goHome = 0;
    public int stop = 0;
    public int followMe = 0;
    public int circleFly = 0;
    public int pointFly = 0;
    public int photo = 0;
    public int video = 0;
    public int pTZ_H = 0;
    public int pTZ_V = 0;
    public int ctrlPanel = 0;
    public int display = 0;

    /**
     * Coordinates in decimal degrees; the frame builders scale them by 1e7 and truncate them to a
     * 32-bit integer.
     */
    public double followGpsLon;
    public double followGpsLat;
    public double circleGpsLon;
    public double circleGpsLat;
    public int circleSpeed = 0;
    public int circleAltitude = 10;
    public int circleRadius = 15;
    public int circleNumber = 0;
    public double pointGpsLon;
    public double pointGpsLat;
    /**
     * These are overwritten from the Waypoint on each getWaypointData call, so the defaults only
     * hold until the first waypoint frame is built.
     */
    public int pointAltitude = 200;
    public int pointSpeed = 10;
    public int pointTime = 5;

    /****************接收飞机应答****************************/
    public void responseRemoteControl(GPSProtocal gpsProtocal, byte[] buffer) {
        gpsProtocal.remote_photo = buffer[3];
        gpsProtocal.remote_recording =buffer[4];
    }
    public int remote_photo;
    public int remote_recording;

    public double airplaneLon;
    public double airplaneLat;

    /*****************接收飞机应答*****************/
    public float attitudeRoll;
    public float attitudePitch;
    public float attitudeYaw;
    /**
     * Decodes a type 0x8B status frame into the given object. Fields are packed low bit first
     * across byte borders: each multi-bit field takes the upper bits of one byte and the low bits
     * of the next, then masks to its width, and that mask also drops the sign extension of the
     * shifted second byte.
     */
    private void responseRealTimeOne(GPSProtocal gpsProtocal, byte[] buffer){
        Log.i("定时应答飞机实时信息1：", byteToHex(buffer));
        // 9 bits from byte 3 plus bit 0 of byte 4, minus 180, so a raw 180 reads as 0 and the
        // range is -180 to 331.
        gpsProtocal.attitudeRoll = (((buffer[3] & 0xFF) | buffer[4]<<8) & 0x1FF) - 180;
        // Pitch is 9 bits from bits 1-7 of byte 4 and bits 0-1 of byte 5, offset like roll; yaw
        // then takes bits 2-7 of byte 5 and bits 0-2 of byte 6, with no offset.
        gpsProtocal.attitudePitch = (((buffer[4]>>1 & 0x7F) | buffer[5]<<7) & 0x1FF) - 180;
        gpsProtocal.attitudeYaw = (((buffer[5]>>2 & 0x3F) | buffer[6]<<6) & 0x1FF);

        // buffer[6]
        gpsProtocal.insInitOk = (buffer[6] & 0x08) >> 3;
        gpsProtocal.baroInitOk = (buffer[6] & 0x10) >> 4;
        gpsProtocal.magInitOk = (buffer[6] & 0x20) >> 5;
        gpsProtocal.gpsInitOk = (buffer[6] & 0x40) >> 6;
        gpsProtocal.flowInitOk = (buffer[6] & 0x80) >> 7;

        // buffer[7]
        gpsProtocal.insCalib = buffer[7] & 0x01;
        gpsProtocal.magXYCalib = (buffer[7] & 0x02) >> 1;
        gpsProtocal.magZCalib = (buffer[7] & 0x04) >> 2;
        // 7 bits from bits 3-7 of byte 7 and bits 0-1 of byte 8.
        gpsProtocal.calibProgress = ((buffer[7]>>3 & 0x1F) | buffer[8]<<5) & 0x7F;

        // buffer[8]
        gpsProtocal.batVal = ((buffer[8]>>2 & 0x3F) | buffer[9]<<6) & 0x7F;

        // buffer[9]
        gpsProtocal.lowBat = (buffer[9] & 0x06) >> 1;
        gpsProtocal.tempOver = (buffer[9] & 0x08) >> 3;
        gpsProtocal.currOver = (buffer[9] & 0x30) >> 4;
        gpsProtocal.armed = (buffer[9] & 0xC0) >> 6;

        // buffer[10]
        gpsProtocal.flyMode = buffer[10] & 0x0F;
        gpsProtocal.goHomeStatus = (buffer[10] & 0x70) >> 4;
        gpsProtocal.photo_response1 = (buffer[10] & 0x80) >> 7;

        // buffer[11]
        gpsProtocal.camera = buffer[11] & 0x01;
        gpsProtocal.videoOn = (buffer[11] & 0x02) >> 1;
        gpsProtocal.takeoff = (buffer[11] & 0x04) >> 2;
        gpsProtocal.autoLand_response1 = (buffer[11] & 0x08) >> 3;
        gpsProtocal.landFinish = (buffer[11] & 0x10) >> 4;
        // 5 bits from bits 5-7 of byte 11 and bits 0-1 of byte 12, so at most 31.
        gpsProtocal.gpsNum = ((buffer[11]>>5 & 0x07) | buffer[12]<<3) & 0x1F;

        // buffer[12]
        gpsProtocal.gpsFine = (buffer[12] & 0x04) >> 2;
        // 7 bits from bits 3-7 of byte 12 and bits 0-1 of byte 13.
        gpsProtocal.gpsQuality = ((buffer[12]>>3 & 0x1F) | buffer[13]<<5) & 0x7F;

        // buffer[13]
        gpsProtocal.mode_gps = (buffer[13] & 0x0C) >> 2;
        gpsProtocal.rF_follow = (buffer[13] & 0x10) >> 4;
    }
    public int insInitOk;
    public int baroInitOk;
    public int magInitOk;
    public int gpsInitOk;
    public int flowInitOk;
    /**
     * insCalib and armed read as 1 until the first type 0x8B frame overwrites them.
     */
    public int insCalib = 1;
    public int magXYCalib;
    public int magZCalib;
    public int calibProgress;
    public int batVal;
    public int lowBat;
    public int tempOver;
    public int currOver;
    public int armed = 1;
    public int flyMode;
    public int goHomeStatus;
    public int photo_response1;
    public int takeoff;
    public int landFinish;
    public int gpsNum;
    public int gpsFine;
    public int autoLand_response1;
    public int gpsQuality;
    public int camera;
    public int mode_gps;
    public int rF_follow;
    public int videoOn;

    public int altitude;
    public int distance;
    public int speed;
    public int velocity;
    /**
     * Decodes a type 0x8C frame. It writes its fields on this object rather than through the
     * parameter; parsingData is called with the same instance for both, so the result lands in the
     * same place.
     */
    private void responseRealTimeTwo(GPSProtocal gpsProtocal, byte[] buffer) {
        Log.i("定时应答飞机实时信息2", byteToHex(buffer));
        // Four little-endian bytes form a signed 32-bit int before it is widened to long, so a set
        // top bit gives a negative coordinate in 1e-7 degree units; a raw -10000000 gives -1.0.
        long lon = ((buffer[3] & 0xFF) | buffer[4] << 8 & 0xFF00 | buffer[5] << 16 & 0xFF0000 | buffer[6] << 24 & 0xFF000000);
        airplaneLon = lon / 1e7;
        long lat = ((buffer[7] & 0xFF) | buffer[8] << 8 & 0xFF00 | buffer[9] << 16 & 0xFF0000 | buffer[10] << 24 & 0xFF000000);
        airplaneLat = lat / 1e7;

        // 12 bits from byte 11 and the low nibble of byte 12, minus 1000, so a raw 1000 means 0
        // and the range is -1000 to 3095.
        altitude = (((buffer[11] & 0xFF) | buffer[12] << 8) & 0xFFF) - 1000;
        // 13 bits: the high nibble of byte 12, all of byte 13, then bit 0 of byte 14 as bit 12.
        distance = ((buffer[12]>>4 & 0xF) | buffer[13]<<4 & 0xFF0 | buffer[14]<<12) & 0x1FFF;
        // Bits 1-7 of byte 14, from 0 to 127.
        speed = (buffer[14]>>1 & 0x7F);
        // Byte 15 is read as a signed byte, from -128 to 127.
        velocity = buffer[15];

        Log.i("定时应答飞机实时信息2"
                , "lon: " + lon
                        + "----airplaneLon: " + airplaneLon
                        + "----lat: " + lat
                        + "----airplaneLat: " + airplaneLat
                        + "----altitude: " + altitude
                        + "----distance: " + distance
                        + "----speed: " + speed
                        + "----velocity: " + velocity
        );
    }

    /****************发送****************************/
    public byte[] getControlData() {
        // Frame layout: 'h', type 0x01, payload length 9 (bytes 3-11), then the XOR byte.
        // parsingData applies the same rule of length byte plus 3 to incoming frames.
        byte[] buffer = new byte[13];
        buffer[0] = 'h';
        buffer[1] = 0x01;
        buffer[2] = 0x09;

        buffer[3] = (byte) (roll);
        buffer[4] = (byte) (pitch);
        buffer[5] = (byte) (throttle);
        buffer[6] = (byte) (yaw);

        // trimRoll fills bits 0-5; the low 2 bits of trimPitch go to bits 6-7 and its bits 2-5 to
        // the low nibble of byte 8. With both trims at 32 and fastMode at 1, byte 7 is 0x20 and
        // byte 8 is 0x18.
        buffer[7] = (byte) ((trimRoll | trimPitch << 6) & 0xff);
        buffer[8] = (byte) ((trimPitch >> 2 | fastMode << 4  | cFMode << 5 | flipMode << 6 | gpsMode << 7) & 0xff);
        buffer[9] = (byte) ((levelCor | magCor << 1 | lockUnlock << 2 | autoTakeoff << 3 | autoLand << 4
                | goHome << 5 | stop << 6 | followMe << 7) & 0xff);
        buffer[10] = (byte) ((circleFly | pointFly << 1 | photo << 2 | video << 3 | pTZ_H << 4 | pTZ_V << 6) & 0xff);
        buffer[11] = (byte) ((ctrlPanel | display << 1) & 0xff);
        // XOR of bytes 1 through 11; the 'h' header is left out of the checksum.
        buffer[12] = (byte) ((buffer[1]^buffer[2]^buffer[3]^buffer[4]^
                buffer[5]^buffer[6]^buffer[7]^buffer[8]^buffer[9]^buffer[10]^buffer[11])&0xFF);
        Log.i("定时发送控制数据:length" + 13 + "-------", byteToHex(buffer));
        return buffer;
    }

    /**
     * Follow frame, type 0x02, with 8 payload bytes: longitude then latitude, each in degrees
     * times 1e7, truncated toward zero and written low byte first. For -1.0 degrees the value is
     * -10000000, sent as 80 69 67 FF.
     */
    public byte[] getFollowData() {
        byte[] buffer = new byte[12];
        buffer[0] = 'h';
        buffer[1] = 0x02;
        buffer[2] = 0x08;
        long lon = (long) (followGpsLon * 1e7);
        buffer[3] = (byte) (lon & 0xff);
        buffer[4] = (byte) ((lon >> 8) & 0xff);
        buffer[5] = (byte) ((lon >> 16) & 0xff);
        buffer[6] = (byte) ((lon >> 24) & 0xff);
        long lat = (long) (followGpsLat * 1e7);
        buffer[7] = (byte) (lat & 0xff);
        buffer[8] = (byte) ((lat >> 8) & 0xff);
        buffer[9] = (byte) ((lat >> 16) & 0xff);
        buffer[10] = (byte) ((lat >> 24) & 0xff);
        buffer[11] = (byte) ((buffer[1]^buffer[2]^buffer[3]^buffer[4]^
                buffer[5]^buffer[6]^buffer[7]^buffer[8]^buffer[9]^buffer[10])&0xFF);
        Log.i("跟随数据:length" + 12 + "-------", byteToHex(buffer));
        return buffer;
    }

    /**
     * Orbit frame, type 0x03, with 12 payload bytes: the centre coordinates encoded as in the
     * follow frame, one speed byte, then the packed altitude, radius and count.
     */
    public byte[] getSurroundData() {
        byte[] buffer = new byte[16];
        buffer[0] = 'h';
        buffer[1] = 0x03;
        buffer[2] = 0x0C;
        long lon = (long) (circleGpsLon * 1e7);
        buffer[3] = (byte) (lon & 0xff);
        buffer[4] = (byte) ((lon >> 8) & 0xff);
        buffer[5] = (byte) ((lon >> 16) & 0xff);
        buffer[6] = (byte) ((lon >> 24) & 0xff);
        long lat = (long) (circleGpsLat * 1e7);
        buffer[7] = (byte) (lat & 0xff);
        buffer[8] = (byte) ((lat >> 8) & 0xff);
        buffer[9] = (byte) ((lat >> 16) & 0xff);
        buffer[10] = (byte) ((lat >> 24) & 0xff);

        buffer[11] = (byte) (circleSpeed & 0xff);
        buffer[12] = (byte) (circleAltitude & 0xFF);//&0xFF作用：从最后一位开始读
        // circleAltitude is 12 bits: its low byte is byte 12 and bits 8-11 fill the low nibble of
        // byte 13. circleRadius splits across the high nibble of byte 13 and the low nibble of
        // byte 14, and circleNumber takes the high nibble of byte 14. With the defaults 10, 15
        // and 0, bytes 12 to 14 are 0x0A, 0xF0 and 0x00.
        buffer[13] = (byte) (((circleAltitude>>8) | circleRadius << 4) & 0xFF);
        buffer[14] = (byte) ((circleNumber << 4 | circleRadius >> 4) & 0xFF);
        buffer[15] = (byte) ((buffer[1]^buffer[2]^buffer[3]^buffer[4]^
                buffer[5]^buffer[6]^buffer[7]^buffer[8]^buffer[9]^buffer[10]^buffer[11]^
                buffer[12]^buffer[13]^buffer[14])&0xFF);
        Log.i("解析数据：发送环绕数据:length" + 16 + "-------", byteToHex(buffer));
        return buffer;
    }

    /**
     * Stores the acknowledgement byte of a type 0x83 reply; parsingData sends its broadcast only
     * when this equals 1.
     */
    private void responseSurround(GPSProtocal gpsProtocal, byte[] buffer) {
        gpsProtocal.receiveOk = buffer[3];
        Log.i("应答环绕数据:bytes[3]-------", Integer.toHexString(buffer[3] & 0xff));
    }
    public int receiveOk;

    /**
     * Copies the waypoint into the point fields first, so those fields keep the last waypoint
     * sent, then builds a type 0x04 frame with 12 payload bytes. The altitude goes out as the
     * waypoint value times 5, in 12 bits.
     */
    public byte[] getWaypointData(Waypoint waypoint) {
        pointGpsLon = waypoint.pointGpsLon;
        pointGpsLat = waypoint.pointGpsLat;
        pointNum = waypoint.pointNum;
        pointAltitude = waypoint.pointAltitude * 5;
        pointSpeed = waypoint.pointSpeed;
        pointTime = waypoint.pointTime;

        byte[] buffer = new byte[16];
        buffer[0] = 'h';
        buffer[1] = 0x04;
        buffer[2] = 0x0C;
        long lon = (long) (pointGpsLon * 1e7);
        buffer[3] = (byte) (lon & 0xff);
        buffer[4] = (byte) ((lon >> 8) & 0xff);
        buffer[5] = (byte) ((lon >> 16) & 0xff);
        buffer[6] = (byte) ((lon >> 24) & 0xff);
        long lat = (long) (pointGpsLat * 1e7);
        buffer[7] = (byte) (lat & 0xff);
        buffer[8] = (byte) ((lat >> 8) & 0xff);
        buffer[9] = (byte) ((lat >> 16) & 0xff);
        buffer[10] = (byte) ((lat >> 24) & 0xff);
        // pointNum takes bits 0-4 of byte 11 and altitude bits 0-2 take its bits 5-7. Byte 12
        // holds altitude bits 3-10, and bit 0 of byte 13 holds bit 11, with speed above it. For
        // altitude 40 (sent as 200) and point 3, bytes 11 and 12 are 0x03 and 0x19.
        buffer[11] = (byte) ((pointNum | pointAltitude << 5) & 0xff);
        buffer[12] = (byte) ((pointAltitude >> 3) & 0xff);
        buffer[13] = (byte) (((pointAltitude >> 11) & 0x01) | pointSpeed << 1);
        buffer[14] = (byte) (pointTime & 0xff);
        buffer[15] = (byte) ((buffer[1]^buffer[2]^buffer[3]^buffer[4]^
                buffer[5]^buffer[6]^buffer[7]^buffer[8]^buffer[9]^buffer[10]^buffer[11]^
                buffer[12]^buffer[13]^buffer[14])&0xFF);
        Log.i("发送一次航点数据:Altitude------", Integer.toHexString(pointAltitude));
        Log.i("发送一次航点数据:length" + 16 + "-------", byteToHex(buffer));
        return buffer;
    }

    /**
     * Keeps the point number echoed in a type 0x84 reply; it stays -1 until the first such reply
     * arrives.
     */
    private void responseWaypoint(GPSProtocal gpsProtocal, byte[] buffer) {
        gpsProtocal.pointNum_response = buffer[3];
    }
    public int pointNum;
    public int pointNum_response = -1;

    /**
     * Entry point for each received datagram. Frames shorter than 3 bytes, or shorter than the
     * declared length plus 3, are dropped. Only frames starting with 'X' are decoded, and unknown
     * type bytes are ignored. Each decoder writes into gpsProtocal before its broadcast is sent.
     */
    public void parsingData(GPSProtocal gpsProtocal, byte[] buf) {
        Log.i("解析数据:length" + buf.length + "-------", byteToHex(buf));
        if (buf.length < 3) {
            return;
        }
        // The length byte counts only the payload, so a frame declaring 9 needs at least 12 bytes;
        // the trailing XOR byte is not counted.
        validLength = (buf[2] & 0xff) + 3;
        isValidData = buf.length >= validLength;
        if (!isValidData) {
            return;
        }

        if (buf[0] == 'X') { // 从飞机端发来
            if ((buf[1] & 0xff) == 0x83) {
                responseSurround(gpsProtocal, buf);
                if (gpsProtocal.receiveOk == 1) {
                    sendBroadcast("com.hunuo.response.surround");
                }
            } else if ((buf[1] & 0xff) == 0x84) {
                responseWaypoint(gpsProtocal, buf);
                // The waypoint reply is broadcast every time, carrying the echoed point number as
                // the extra "num".
                Intent intent = new Intent("com.hunuo.response.waypoint");
                intent.putExtra("num", gpsProtocal.pointNum_response);
                MyApplication.getMyApplication().sendBroadcast(intent);
            } else if ((buf[1] & 0xff) == 0x8b) {
                responseRealTimeOne(gpsProtocal, buf);
                sendBroadcast("com.hunuo.response.one");
            } else if ((buf[1] & 0xff) == 0x8c) {
                responseRealTimeTwo(gpsProtocal, buf);
                sendBroadcast("com.hunuo.response.two");
            } else if ((buf[1] & 0xff) == 0x8e) {
                responseRemoteControl(gpsProtocal, buf);
                sendBroadcast("com.hunuo.response.remote.control");
            }
        }
    }
    private boolean isValidData;
    private int validLength;

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        MyApplication.getMyApplication().sendBroadcast(intent);
    }

    /**
     * 字节数组转换成十六进制输出
     */
    public static String byteToHex(byte[] bytes) {
        String strHex = "";
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < bytes.length; n++) {
            strHex = Integer.toHexString(bytes[n] & 0xFF);
            sb.append(" ");
            sb.append((strHex.length() == 1) ? "0" + strHex : strHex); // 每个字节由两个字符表示，位数不够，高位补0
        }
        return sb.toString();
    }
}
