/*
 * Callback fired once, when a view first begins rendering video.
 */
package com.obdafen.hndevice.opengles.view;

public interface OnVideoBeginToRenderListener {

    void onVideoBeginToRender();
}
