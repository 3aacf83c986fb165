/*
 * Callback contract that receives a bitmap once processing is done.
 */
package com.obdafen.hndevice.ai;

import android.graphics.Bitmap;

/**
用来回调位图处理后的数据
 */
public interface AiInterface {
    void aiBitmapInterface(Bitmap bitmap);
}
