package com.obdafen.hndevice;

import android.os.Environment;

public class AppData {

    public static String DIR_SD = Environment.getExternalStorageDirectory() + "";   //根目录

    /**
     * 图片视频存储路径
     */
    public static final String Path_Photo_Video_Save = DIR_SD + "/XHY-GPS/PhotoVideo";

    /**
     * 原始(H264)视频存储路径
     */
    public static final String Path_H264_Save = DIR_SD + "";

    /**
     * The drone's address; a run points it elsewhere with -Dhn.device.ip=ADDRESS.
     */
    public static String DEVICE_IP = System.getProperty("hn.device.ip", "192.168.1.1");

    public static float contrast = 1.0f;
    public static float brightness = 0f;

}
