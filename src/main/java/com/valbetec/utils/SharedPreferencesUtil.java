/*
 * Keeps one SharedPreferences handle for the whole process, opened in private mode through the
 * application context so no activity is held by it.
 */
package com.valbetec.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's preferences file, opened once with the application context.
 */
public class SharedPreferencesUtil {
    private static SharedPreferencesUtil instance;
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context, String name) {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context and name take effect; every later call returns that same
     * instance, whatever name it passes.
     */
    public static SharedPreferencesUtil getInstance(Context context, String name) {
        if (instance == null) {
            instance = new SharedPreferencesUtil(context, name);
        }
        return instance;
    }
}
