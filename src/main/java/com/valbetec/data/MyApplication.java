/*
 * Application subclass that, at process start, stores itself in a static for getMyApplication,
 * records the display width and height once, and initialises SharedPreferencesUtil with
 * AppData.SP_SAVE_NAME.
 */
package com.valbetec.data;

import android.app.Application;
import android.view.WindowManager;

import com.valbetec.utils.SharedPreferencesUtil;

public class MyApplication extends Application {
    String TAG = "MyApplication";
    private static MyApplication myApplication;
    public int screenWidth;
    public int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        SharedPreferencesUtil.getInstance(this,AppData.SP_SAVE_NAME);

    }

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getMyApplication() {
        return myApplication;
    }
}
