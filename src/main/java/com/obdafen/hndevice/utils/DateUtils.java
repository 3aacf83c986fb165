/*
 * Returns the current time formatted by a new SimpleDateFormat, built from the given pattern with
 * the default locale.
 */
package com.obdafen.hndevice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String getCurDate(String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间

        return formatter.format(curDate);
    }
}
