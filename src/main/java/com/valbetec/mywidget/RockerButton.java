/*
 * Draws an on-screen joystick from three drawables (a base, a movable thumb and a direction light)
 * and turns the thumb's pixel offset into values from 0 to 256, with 128 at rest. onMeasure scales
 * each drawable's intrinsic size by MainActivity.scale, lays out every bound around the origin and
 * sizes the view to the light image. Touch events or the public setters write the thumb offset
 * mOffsetx/mOffsety, which touch input and setXY clamp to the travel radius (half the base height
 * minus half the thumb height). onDraw translates the canvas to the view centre, draws the thumb
 * at that offset, turns the light toward the touch point and derives mOffsetRealX/Y for the
 * getters. In throttle mode a release recentres only x.
 */
package com.valbetec.mywidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valbetec.R;
import com.valbetec.activity.MainActivity;

public class RockerButton extends View {
    /**
     * Full scale of the output values; the rest position maps to half of it, 128.
     */
    static final int MAXVALUE = 256;

    /**
     * Last touch point in view pixels; it only steers and shows the light, and is reset to the
     * centre on release.
     */
    int touchX ;
    int touchY ;
    /**
     * View centre, set in onMeasure; while the touch point sits on it the light is hidden.
     */
    int centreX ;
    int centreY ;
    int MINRANK =0;



    public RockerButton(Context context) {
        this(context, null);
    }

    public RockerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Reads the three drawables and the mvType flag from the MyRockerButton attributes and
     * registers this view as each drawable's callback. setWillNotDraw(false) makes sure onDraw is
     * called for this View subclass.
     */
    public RockerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        setWillNotDraw(false);
        setSoundEffectsEnabled(true);
        // The TypedArray is recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRockerButton);
        // A drawable missing from the attributes comes back null; the callback setup below skips
        // it.
        mThumbDrawable = a.getDrawable(R.styleable.MyRockerButton_thumbDrawable);
        mTrackDrawable = a.getDrawable(R.styleable.MyRockerButton_trackDrawable);
        mTrackLight=a.getDrawable(R.styleable.MyRockerButton_lightDrawable);
        //获取是不是自动回调
        isThrottle=a.getBoolean(R.styleable.MyRockerButton_mvType, false);
        if (mThumbDrawable != null) {
            mThumbDrawable.setCallback(this);
        }
        if (mTrackDrawable != null) {
            mTrackDrawable.setCallback(this);
        }
        if (mTrackLight != null) {
            mTrackLight.setCallback(this);
        }

        //重新绘制
        invalidate();
        a.recycle();

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);


        // Nothing is drawn, and the output values are not updated, unless all three drawables are
        // present.
        if (mTrackDrawable != null && mThumbDrawable != null&&mTrackLight!=null) {
            canvas.save();
            //将画布坐标原点移动到中心位置即view对象的中心坐标
            canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);

            // The track drawable uses the mRocker bounds, which onMeasure sizes from the track
            // image; the thumb uses the mTrack bounds, sized from the thumb image and shifted by
            // the current offset.
            mTrackDrawable.setBounds(mRockerLeft, mRockerTop, mRockerRight, mRockerBottom);
            mTrackDrawable.draw(canvas);

            mThumbDrawable.setBounds(mTrackLeft + mOffsetx, mTrackTop + mOffsety, mTrackRight + mOffsetx, mTrackBottom + mOffsety);

            mThumbDrawable.draw(canvas);
            canvas.restore();

            // The light gets its own save/restore block so its rotation does not turn the track
            // and thumb.
            canvas.save();
            canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
            Log.d("TAG", "getRotationBetweenLines = "+ getRotationBetweenLines(lightWidth / 2, lightHeight / 2, touchX, touchY));
            // Rotates the light clockwise from straight up toward the touch point; centre and
            // touch are both in view pixels, so the angle follows the finger.
            canvas.rotate( getRotationBetweenLines(lightWidth / 2, lightHeight / 2, touchX, touchY));

            Log.i("TAG", "touchX: "+touchX+"----touchY: "+touchY);
            mTrackLight.setBounds(mLightLeft, mLightTop, mLightRight, mLightBottom);
            // The light is drawn only when both touchX and touchY differ from the centre.
            if(touchX!=centreX &&touchY!=centreY){
                mTrackLight.draw(canvas);
            }
            canvas.restore();
            //真实模拟使用的数值
            double mMaxDistance = (mTrackHeight / 2 - mThumbHeight / 2);
            // Screen y grows downward, so the y offset is negated and pushing the thumb up gives a
            // value above 128. With a travel of 60, mOffsety -30 gives countRealValue(30, 60) =
            // 192.
            mOffsetRealX = countRealValue(mOffsetx, mMaxDistance);
            mOffsetRealY = countRealValue(-mOffsety, mMaxDistance);
            if (isThrottle) {
            }
            // Redraws every frame, so mOffsetRealX and mOffsetRealY are recomputed from the
            // current offsets continuously.
            invalidate();
        }
    }

    //此处使用了比例尺和计算值 顶部（底部）图片的尺寸
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //顶层
        int trackHeight = (int) (mTrackDrawable.getIntrinsicHeight() * MainActivity.scale); //全局获取屏幕密度后可用
        // Reads the intrinsic size of all three drawables, so each must be set before measuring;
        // every size is multiplied by MainActivity.scale and truncated to whole pixels.
        int trackWidth = (int) (mTrackDrawable.getIntrinsicWidth() * MainActivity.scale);
        //底层
        int thumbHeight = (int) (mThumbDrawable.getIntrinsicHeight() * MainActivity.scale);
        int thumbWidth = (int) (mThumbDrawable.getIntrinsicWidth() * MainActivity.scale);
        //灯光
        int lightHeight = (int) (mTrackLight.getIntrinsicHeight() * MainActivity.scale);
        int lightWidth = (int) (mTrackLight.getIntrinsicWidth() * MainActivity.scale);

        //总体大小
        mRockerWidth = Math.max(trackWidth, thumbWidth);

        mRockerHeight = Math.max(trackHeight, thumbHeight);


        //设置 底层left, top, right, bottom
        mTrackLeft = -thumbWidth / 2;
        // Bounds are centred on the origin because onDraw translates the canvas to the view centre
        // first; an 80-pixel thumb spans -40 to 40.
        mTrackTop = -thumbHeight / 2;
        mTrackRight = mTrackLeft + thumbWidth;
        mTrackBottom = mTrackTop + thumbHeight;
        //设置顶层left, top, right, bottom
        mRockerLeft = -trackWidth / 2;
        mRockerTop = -trackHeight / 2;
        mRockerRight = mRockerLeft + trackWidth;
        mRockerBottom = mRockerTop + trackHeight;
        //设置底层宽高
        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight; //小滑块高度
        //设置顶层宽高
        mTrackWidth = trackWidth;
        mTrackHeight = trackHeight; //大圆直径
        //灯光整图
        this.lightWidth = lightWidth;
        this.lightHeight = lightHeight;
        //灯光部分图
        mLightLeft = -lightWidth / 2;
        mLightRight =mLightLeft + lightWidth;
        mLightTop = -lightHeight / 2;
        mLightBottom =mLightTop +lightHeight;




        if (isThrottle) {
            if (!isTouch) {
                isTouch = true;
            }

        }
         MINRANK=mRockerWidth/8;
        // The saved y starts at full downward travel, where setThrottle(true) also puts the thumb.
        // A 200-pixel track and 80-pixel thumb give 60.
        lastOffsetY=mTrackHeight / 2 - mThumbHeight / 2;
        // The touch point starts at the centre, which keeps the light hidden until the first
        // touch.
        touchX=lightWidth / 2;
        centreX=lightWidth / 2;
        touchY=lightHeight / 2;
        centreY=lightHeight / 2;
        // The view takes the light image's size whatever the measure specs ask, so the light's
        // centre is the view centre that touch offsets are measured from.
        setMeasuredDimension(lightWidth, lightHeight);
    }

    /**
     * 中心在圆心处
     * 顶部和底层X轴偏移
     */
    private int mOffsetx = 0;
    /**
     * Thumb offset from the centre in pixels on screen axes, so positive y is downward. Touch
     * input and setXY clamp it to the travel radius; setOffsetX and setOffsetY do not.
     */
    private int mOffsety = 0;

    /**
     * 真实模拟使用  有效移动区域范围
     */
    private int mOffsetRealX = 128;
    /**
     * Output values from 0 to 256 with 128 at the centre; they stay 128 until onDraw first
     * recomputes them.
     */
    private int mOffsetRealY = 128;

    boolean isTouch = false;
    /**
     * y offset saved when throttle mode is turned off; onMeasure seeds it with the full travel.
     */
    private int lastOffsetY = 0;


    /**
     * Both getters are only as current as the last onDraw, which computes these values.
     */
    public int getRealOffsetX() {
        return mOffsetRealX;
    }

    public int getRealOffsetY() {
        return mOffsetRealY;
    }


    /**
     * fraction is of the travel radius; 1.0 puts the thumb at the edge. It is not clamped.
     */
    public void setOffsetX(float fraction) {
        //将 真实摇杆类型 转化
        mOffsetx = (int) ((double) (mTrackHeight / 2 - mThumbHeight / 2) * fraction);

    }

    /**
     * Positive fractions move the thumb down, which lowers getRealOffsetY; like setOffsetX it is
     * not clamped.
     */
    public void setOffsetY(float fraction) {
        //将 真实摇杆类型 转化
        mOffsety = (int) ((double) (mTrackHeight / 2 - mThumbHeight / 2) * fraction);

    }

    /**
     * angle is in radians. The thumb moves a quarter of the travel radius in the opposite
     * direction.
     */
    public void setAngle(double angle) {

        double mMaxDistance = (mTrackHeight / 2 - mThumbHeight / 2);

       // cos and sin are negated, so angle 0 pushes the thumb left: with a travel of 60 it gives
       // offset (-15, 0).
       mOffsetx = -(int) (mMaxDistance * Math.cos(angle) * 0.25);
       mOffsety = -(int) (mMaxDistance * Math.sin(angle) * 0.25);

    }
    //get flaot 值
    public float getXFloatValue() {
        // Rescales 0..256 to -1..1, so 192 gives 0.5; y is positive upward because onDraw negates
        // it.
        return (float) (mOffsetRealX-128) / 128;
    }

    public float getYFloatValue() {
        return (float) (mOffsetRealY-128) / 128;
    }

    /**
     * A value set here or in setRealOffsetX is replaced on the next onDraw, which recomputes it
     * from the pixel offset.
     */
    public void setRealOffsetY(int realOffsetY) {
        this.mOffsetRealY = realOffsetY;

    }
    public void setRealOffsetX(int realOffsetX) {
        this.mOffsetRealX=realOffsetX;

    }


    /**
     * 底座部分的布局
     */
    private int mTrackLeft;
    private int mTrackTop;
    private int mTrackRight;
    private int mTrackBottom;
    /**
     * 顶部部分的布局
     */
    private int mRockerLeft;
    private int mRockerTop;
    private int mRockerRight;
    private int mRockerBottom;

    /**
     * 底层宽高
     */
    private int mThumbWidth;
    private int mThumbHeight;
    /**
     * 顶层宽高
     */
    private int mTrackWidth;
    private int mTrackHeight;
    /***
     *灯光图
     */
    private int lightWidth;
    private int lightHeight;
    private int mLightLeft;
    private int mLightTop;
    private int mLightRight;
    private int mLightBottom;

    /**
     * 操作区域宽高
     */
    private int mRockerWidth;
    private int mRockerHeight;
    //上下文
    private Context mContext;
    /**
     * Thumb, base and light images; onMeasure and onDraw both need all three.
     */
    private Drawable mThumbDrawable, mTrackDrawable,mTrackLight;
    /**
     * Set from the mvType attribute or setThrottle; when true, releasing the stick recentres only
     * x.
     */
    boolean isThrottle;



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false and leaves the offsets unchanged; otherwise every event is
        // consumed, so the later MOVE and UP events of the gesture reach this view.
        if (!isEnabled()) {
            return false;
        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // touchX and touchY keep the raw point for the light, while the thumb offset below
                // is clamped.
                touchX=(int) event.getX();
                touchY=(int) event.getY();
                isTouch = true;
                // Offsets are measured from the light image's centre, which is the view centre
                // since onMeasure sizes the view to that image. The 0.5 added to the hypotenuse
                // keeps it above zero, so a touch exactly on the centre gives cos and sin of 0
                // rather than dividing by zero.
                double mMaxDistance = (mTrackHeight / 2 - mThumbHeight / 2);
                //获取相对于大范围的原点 x,y坐标 带偏移 通过在操作区域模板绘制
                mOffsetx = (int) (event.getX() - lightWidth / 2 + 0.5f);
                mOffsety = (int) (event.getY() - lightHeight / 2 + 0.5f);
                //斜边
                double hypotenuse = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;

                //求出cos值
                double cosValue=Math.abs(mOffsetx)/hypotenuse;
                //求出sin值
                double sinValue=Math.abs(mOffsety)/hypotenuse;

                // Outside the travel radius, the offset is projected back onto the circle with
                // signs kept. With mMaxDistance 50 and offset (60,80): hypotenuse is 100.5, so the
                // result is (29,39).
                if (hypotenuse >= mMaxDistance) {
                    //处理透层移动范围
                    if (mOffsetx>0){
                        mOffsetx =Math.abs((int) (mMaxDistance*cosValue));
                    }else{
                        mOffsetx = - Math.abs((int) (mMaxDistance*cosValue));
                    }

                    if(mOffsety>0){
                        mOffsety =Math.abs((int) (mMaxDistance*sinValue));
                    }else{
                        mOffsety = -Math.abs((int) (mMaxDistance*sinValue));
                    }


                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Handled the same way as ACTION_DOWN: store the raw point, then project an offset
                // beyond the travel radius back onto the circle.
                touchX=(int) event.getX();
                touchY=(int) event.getY();
                isTouch = true;
                mMaxDistance = (mTrackHeight / 2 - mThumbHeight / 2);
                //获取相对于大范围的原点 x,y坐标 带偏移 通过在操作区域模板绘制
                mOffsetx = (int) (event.getX() - lightWidth / 2 + 0.5f);
                mOffsety = (int) (event.getY() - lightHeight / 2 + 0.5f);
                //斜边

                hypotenuse = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;
                //求出cos值
                cosValue=Math.abs(mOffsetx)/hypotenuse;
                //求出sin值
                sinValue=Math.abs(mOffsety)/hypotenuse;


                if (hypotenuse >= mMaxDistance) {
                    //处理透层移动范围
                    if (mOffsetx > 0) {
                        mOffsetx = Math.abs((int) (mMaxDistance * cosValue));
                    } else {
                        mOffsetx = -Math.abs((int) (mMaxDistance * cosValue));
                    }

                    if (mOffsety > 0) {
                        mOffsety = Math.abs((int) (mMaxDistance * sinValue));
                    } else {
                        mOffsety = -Math.abs((int) (mMaxDistance * sinValue));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Moving the touch point back to the centre hides the light on the next frame.
                touchX=lightWidth / 2;
                touchY=lightHeight / 2;


                // On the throttle stick only x springs back; y keeps its position.
                if(isThrottle){
                    mOffsetx = 0;
                }else{
                    mOffsetx = 0;
                    mOffsety = 0;
                    addsoce=0;


                }


                break;

        }
        return true;

    }
    /**
     * Pushes the thumb to full downward travel, so the next onDraw sets the y value to 0; x is
     * left as it is.
     */
    public void setmylefoffset(){
        mOffsety=mTrackHeight / 2 - mThumbHeight / 2;
        invalidate();
    }
    int addsoce;
    /**
     * Turning throttle on puts the thumb at full travel downward. Turning it off stores the current
     * y in lastOffsetY and then centres the thumb.
     */
    public void setThrottle(boolean isThrottle){
        this.isThrottle=isThrottle;
        if(isThrottle){
            mOffsetx = 0;
            mOffsety = lastOffsetY;
            mOffsety = mTrackHeight / 2 - mThumbHeight / 2;
        }else{
            //归零
            mOffsetx = 0;
            lastOffsetY=mOffsety;
            mOffsety = 0;
            addsoce=0;
        }
        invalidate();
    }
    /**
     * Places the thumb as if touched at (x, y) in view pixels, with the same clamping as
     * onTouchEvent, but leaves touchX and touchY alone, so the light does not move. There is no
     * invalidate call; the change appears when onDraw next runs.
     */
    public void setXY(float x, float y) {
        double mMaxDistance = (mTrackHeight / 2 - mThumbHeight / 2);
        //获取相对于大范围的原点 x,y坐标 带偏移 通过在操作区域模板绘制
        mOffsetx = (int) (x - lightWidth / 2 + 0.5f);
        mOffsety = (int) (y - lightHeight / 2 + 0.5f);
        //斜边
        double hypotenuse = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;

        //求出cos值
        double cosValue=Math.abs(mOffsetx)/hypotenuse;
        //求出sin值
        double sinValue=Math.abs(mOffsety)/hypotenuse;


        if (hypotenuse >= mMaxDistance) {
            //处理透层移动范围
            if (mOffsetx > 0) {
                mOffsetx = Math.abs((int) (mMaxDistance * cosValue));
            } else {
                mOffsetx = -Math.abs((int) (mMaxDistance * cosValue));
            }

            if (mOffsety > 0) {
                mOffsety = Math.abs((int) (mMaxDistance * sinValue));
            } else {
                mOffsety = -Math.abs((int) (mMaxDistance * sinValue));
            }
        }


    }

    //开始坐标 蓝点
    //第一个点为第一条线的终点，也为第二条线的起点x0
    //第二个点为第一条线的起点，y0
    //第三个点为第二条线的终点x1, y1
    public int getRotationBetweenLines(float centreX,float centreY,float lastX, float lastY) {
        // k1 is always 0, so tmpDegree reduces to atan(|k2|) in degrees. For example, centre
        // (50,50) and touch (100,0) give k2 = -1, tmpDegree 45 and rotation 45.
        double k1 = (double) (centreY - centreY) / (centreX * 2 - centreX);
        // For a point straight above or below the centre k2 is infinite, or NaN on the centre
        // itself, but those cases fall to branches that do not use tmpDegree.
        double k2 = (double) (lastY - centreY) / (lastX - centreX);
        double tmpDegree = Math.atan((Math.abs(k1 - k2)) / (1 + k1 * k2)) / Math.PI * 180;
        double rotation = 0f;

        // Angles run clockwise from straight up in screen coordinates: up-right is 90 minus the
        // slope angle, down-right 90 plus, down-left 270 minus, up-left 270 plus. A point level
        // with the centre, or on it, matches no branch and gives 0.
        if ((lastX > centreX) && (lastY < centreY)) {
            rotation = 90 - tmpDegree;
        } else if ((lastX > centreX) && (lastY > centreY)) {
            rotation = 90 + tmpDegree;
        } else if ((lastX < centreX) && (lastY > centreY)) {
            rotation = 270 - tmpDegree;
        } else if ((lastX < centreX) && (lastY < centreY)) {
            rotation = 270 + tmpDegree;
        } else if ((lastX == centreX) && (lastY > centreY)) {
            rotation = 180;
        } else if ((lastX == centreX) && (lastY < centreY)) {
            rotation = 0;
        }

        return (int) rotation;
    }

    /**
     * Maps an offset in [-midValue, midValue] linearly onto [0, MAXVALUE]. With midValue 100: -100
     * gives 0, 0 gives 128, 100 gives 256. Offsets past the range are not clamped.
     */
    public int countRealValue(int offset, double midValue) {

        //第一步 获取最大范围 范围归零
        return (int) ((offset + midValue) * MAXVALUE / (2 * midValue));

    }







}
