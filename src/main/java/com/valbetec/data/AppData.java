/*
 * Static constants shared app-wide: the external storage root, preference names, two save folders
 * built under that root, a mutable flag and an ordered table of 32 drawable ids.
 */
package com.valbetec.data;

import android.os.Environment;

import com.valbetec.R;

public class AppData {
    /**
     * Evaluated once at class load. The path constants below are built from it at that moment, so
     * reassigning it later leaves them unchanged.
     */
    public static String DIR_SD = Environment.getExternalStorageDirectory()+"";
    public static final String SP_SAVE_NAME = "SP_SAVE_NAME";
    public static final String SP_SAVE_DINGGAO = "SP_SAVE_DINGGAO";
    /**
     * Has no trailing slash, unlike Path_H264_Save, so callers must add the separator before a
     * file name.
     */
    public static final String Path_Photo_Video_Save = DIR_SD + "/XHY-GPS/PhotoVideo";
    public static final String Path_H264_Save = DIR_SD + "/XHY-GPS/H264/";
    public static boolean is720P;
    /**
     * Index i holds uav_datoutie_(i+1): index 0 is the first drawable and index 31 is the last.
     */
    public final static int[] datoutieList ={
            R.drawable.uav_datoutie_1,
            R.drawable.uav_datoutie_2,
            R.drawable.uav_datoutie_3,
            R.drawable.uav_datoutie_4,
            R.drawable.uav_datoutie_5,
            R.drawable.uav_datoutie_6,
            R.drawable.uav_datoutie_7,
            R.drawable.uav_datoutie_8,
            R.drawable.uav_datoutie_9,
            R.drawable.uav_datoutie_10,
            R.drawable.uav_datoutie_11,
            R.drawable.uav_datoutie_12,
            R.drawable.uav_datoutie_13,
            R.drawable.uav_datoutie_14,
            R.drawable.uav_datoutie_15,
            R.drawable.uav_datoutie_16,
            R.drawable.uav_datoutie_17,
            R.drawable.uav_datoutie_18,
            R.drawable.uav_datoutie_19,
            R.drawable.uav_datoutie_20,
            R.drawable.uav_datoutie_21,
            R.drawable.uav_datoutie_22,
            R.drawable.uav_datoutie_23,
            R.drawable.uav_datoutie_24,
            R.drawable.uav_datoutie_25,
            R.drawable.uav_datoutie_26,
            R.drawable.uav_datoutie_27,
            R.drawable.uav_datoutie_28,
            R.drawable.uav_datoutie_29,
            R.drawable.uav_datoutie_30,
            R.drawable.uav_datoutie_31,
            R.drawable.uav_datoutie_32,
    };

}
