/*
 * A video view whose measured size comes from the static WIDTH and HEIGHT instead of the video's
 * own dimensions.
 */
package com.valbetec.mywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView{
    /**
     * Used only for an UNSPECIFIED measure spec; otherwise getDefaultSize returns the spec's size.
     */
    public static int WIDTH,HEIGHT;
    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //重写
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //设置显示的大小 即可
        setMeasuredDimension(getDefaultSize(WIDTH, widthMeasureSpec), getDefaultSize(HEIGHT, heightMeasureSpec));
    }
}
