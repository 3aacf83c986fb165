package com.valbetec.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the sticker and music screens.
 */
public class BaseActivity extends AppCompatActivity {
}
