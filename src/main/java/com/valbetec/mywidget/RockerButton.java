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
    static final int MAXVALUE = 256;

    int Touchx ;
    int Touchy ;
    int centreX ;
    int centreY ;
    int MINRANK =0;



    public RockerButton(Context context) {
        this(context, null);
    }

    public RockerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RockerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        // Without this, onDraw is skipped for a plain View.
        setWillNotDraw(false);
        setSoundEffectsEnabled(true);
        // Drawables are read by index within MyRockerButton: 0 is light, 1 is the mVtype flag, 2
        // is thumb and 3 is track. The TypedArray is recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRockerButton);
        mThumbDrawable = a.getDrawable(2);
        mTrackDrawable = a.getDrawable(3);
        mTrackLight=a.getDrawable(0);
        //获取是不是自动回调
        mVtype=a.getBoolean(1, false);
        if (mThumbDrawable != null) {
            // The callback lets an animated or changing drawable invalidate this view.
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


        if (mTrackDrawable != null && mThumbDrawable != null&&mTrackLight!=null) {
            // After the translate, the view centre is the origin, which is why onMeasure stores
            // bounds with negative left and top.
            canvas.save();
            //将画布坐标原点移动到中心位置即view对象的中心坐标
            canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);

            mTrackDrawable.setBounds(mRockerLeft, mRockerTop, mRockerRight, mRockerBottom);
            mTrackDrawable.draw(canvas);

            mThumbDrawable.setBounds(mTrackLeft + mOffsetx, mTrackTop + mOffsety, mTrackRight + mOffsetx, mTrackBottom + mOffsety);

            mThumbDrawable.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
            Log.d("TAG", "getRotationBetweenLines = "+ getRotationBetweenLines(lightWidth / 2, lightHeigh / 2, Touchx, Touchy));
            canvas.rotate( getRotationBetweenLines(lightWidth / 2, lightHeigh / 2, Touchx, Touchy));

            Log.i("TAG", "Touchx: "+Touchx+"----Touchy: "+Touchy);
            mTrackLight.setBounds(mlightLeft, mlightrTop, mlightRight, mlightBottom);
            // The light is drawn only when both Touchx and Touchy differ from the centre.
            if(Touchx!=centreX &&Touchy!=centreY){
                mTrackLight.draw(canvas);
            }
            canvas.restore();
            //真实模拟使用的数值
            double mMaxDistance = (mTrackHeigh / 2 - mThumbHeight / 2);
            mOffsetrealx = countRealVaule(mOffsetx, mMaxDistance);
            // Y is negated because screen y grows downward, so pushing up gives a value above 128.
            mOffsetrealy = countRealVaule(-mOffsety, mMaxDistance);
            if (mVtype) {
            }
            // Redraws every frame, so mOffsetrealx and mOffsetrealy are recomputed from the
            // current offsets continuously.
            invalidate();
        }
    }

    //此处使用了比例尺和计算值 顶部（底部）图片的尺寸
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //顶层
        int trackHeight = (int) (mTrackDrawable.getIntrinsicHeight() * MainActivity.scale); //全局获取屏幕密度后可用
        // MainActivity.scale must be set before measuring. All three drawables must also be
        // present, since they are used here without null checks.
        int trackWidth = (int) (mTrackDrawable.getIntrinsicWidth() * MainActivity.scale);
        //底层
        int thumbHeight = (int) (mThumbDrawable.getIntrinsicHeight() * MainActivity.scale);
        int thumbWidth = (int) (mThumbDrawable.getIntrinsicWidth() * MainActivity.scale);
        //灯光
        int lightHeight = (int) (mTrackLight.getIntrinsicHeight() * MainActivity.scale);
        int lightWidth = (int) (mTrackLight.getIntrinsicWidth() * MainActivity.scale);

        //总体大小
        mRockerWidth = Math.max(trackWidth, thumbWidth);

        mRockerHeigh = Math.max(trackHeight, thumbHeight);


        //设置 底层left, top, right, bottom
        mTrackLeft = -thumbWidth / 2;
        // Bounds are centred on the origin. For example, a thumb 40 wide spans -20..20.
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
        mTrackHeigh = trackHeight; //大圆直径
        //灯光整图
        this.lightWidth = lightWidth;
        this.lightHeigh = lightHeight;
        //灯光部分图
        mlightLeft = -lightWidth / 2;
        mlightRight =mlightLeft + lightWidth;
        mlightrTop = -lightHeight / 2;
        mlightBottom =mlightrTop +lightHeight;




        if (mVtype) {
            if (!istouch) {
                istouch = true;
            }

        }
         MINRANK=mRockerWidth/8;
        lasroffsety=mTrackHeigh / 2 - mThumbHeight / 2;
        Touchx=lightWidth / 2;
        centreX=lightWidth / 2;
        Touchy=lightHeigh / 2;
        centreY=lightHeigh / 2;
        // The view takes the size of the light drawable. Touch and centre values are reset to its
        // middle on every measure.
        setMeasuredDimension(lightWidth, lightHeigh);
    }

    /**
     * 中心在圆心处
     * 顶部和底层X轴偏移
     */
    private int mOffsetx = 0;
    private int mOffsety = 0;

    /**
     * 真实模拟使用  有效移动区域范围
     */
    private int mOffsetrealx = 128;
    private int mOffsetrealy = 128;

    boolean istouch = false;
    private int lasroffsety = 0;


    public int getmOffsetx() {
        return mOffsetrealx;
    }

    public int getmOffsety() {
        return mOffsetrealy;
    }


    /**
     * relay is a fraction of the travel radius; 1.0 puts the thumb at the edge. It is not clamped.
     */
    public void setmOffsetx(float relay) {
        //将 真实摇杆类型 转化
        mOffsetx = (int) ((double) (mTrackHeigh / 2 - mThumbHeight / 2) * relay);

    }

    public void setmOffsety(float relay) {
        //将 真实摇杆类型 转化
        mOffsety = (int) ((double) (mTrackHeigh / 2 - mThumbHeight / 2) * relay);

    }

    /**
     * relay is an angle in radians. The thumb moves a quarter of the travel radius in the opposite
     * direction.
     */
    public void setange(double relay) {

        double mMaxDistance = (mTrackHeigh / 2 - mThumbHeight / 2);

       mOffsetx = -(int) (mMaxDistance * Math.cos(relay) * 0.25);
       mOffsety = -(int) (mMaxDistance * Math.sin(relay) * 0.25);

    }
    //get flaot 值
    public float getxflaotvalue() {
        // Recentres the 0..256 value to -1..1. For example, 128 gives 0 and 256 gives 1.0.
        return (float) (mOffsetrealx-128) / 128;
    }

    public float getyflaotvalue() {
        return (float) (mOffsetrealy-128) / 128;
    }

    /**
     * onDraw recomputes this value from mOffsety on its next frame.
     */
    public void setrelayoffsety(int mOffsety) {
        this.mOffsetrealy = mOffsety;

    }
    public void setrelayoffsetx(int mOffsetx) {
        this.mOffsetrealx=mOffsetx;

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
    private int mTrackHeigh;
    /***
     *灯光图
     */
    private int lightWidth;
    private int lightHeigh;
    private int mlightLeft;
    private int mlightrTop;
    private int mlightRight;
    private int mlightBottom;

    /**
     * 操作区域宽高
     */
    private int mRockerWidth;
    private int mRockerHeigh;
    //上下文
    private Context mContext;
    private Drawable mThumbDrawable, mTrackDrawable,mTrackLight;
    Boolean mVtype;



    /**
     * Returns true for every handled event so the view keeps receiving MOVE and UP for the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                Touchx=(int) event.getX();
                Touchy=(int) event.getY();
                istouch = true;
                double mMaxDistance = (mTrackHeigh / 2 - mThumbHeight / 2);
                //获取相对于大范围的原点 x,y坐标 带偏移 通过在操作区域模板绘制
                mOffsetx = (int) (event.getX() - lightWidth / 2 + 0.5f);
                mOffsety = (int) (event.getY() - lightHeigh / 2 + 0.5f);
                //斜边
                double scach = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;

                //求出cos值
                double cosvalue=Math.abs(mOffsetx)/scach;
                //求出sin值
                double sinvalue=Math.abs(mOffsety)/scach;

                // Outside the travel radius, the offset is projected back onto the circle with
                // signs kept. With mMaxDistance 50 and offset (60,80): scach is 100.5, so the
                // result is (29,39).
                if (scach >= mMaxDistance) {
                    //处理透层移动范围
                    if (mOffsetx>0){
                        mOffsetx =Math.abs((int) (mMaxDistance*cosvalue));
                    }else{
                        mOffsetx = - Math.abs((int) (mMaxDistance*cosvalue));
                    }

                    if(mOffsety>0){
                        mOffsety =Math.abs((int) (mMaxDistance*sinvalue));
                    }else{
                        mOffsety = -Math.abs((int) (mMaxDistance*sinvalue));
                    }


                }

                break;
            case MotionEvent.ACTION_MOVE:
                Touchx=(int) event.getX();
                Touchy=(int) event.getY();
                istouch = true;
                mMaxDistance = (mTrackHeigh / 2 - mThumbHeight / 2);
                //获取相对于大范围的原点 x,y坐标 带偏移 通过在操作区域模板绘制
                mOffsetx = (int) (event.getX() - lightWidth / 2 + 0.5f);
                mOffsety = (int) (event.getY() - lightHeigh / 2 + 0.5f);
                //斜边

                scach = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;
                //求出cos值
                cosvalue=Math.abs(mOffsetx)/scach;
                //求出sin值
                sinvalue=Math.abs(mOffsety)/scach;


                if (scach >= mMaxDistance) {
                    //处理透层移动范围
                    if (mOffsetx > 0) {
                        mOffsetx = Math.abs((int) (mMaxDistance * cosvalue));
                    } else {
                        mOffsetx = -Math.abs((int) (mMaxDistance * cosvalue));
                    }

                    if (mOffsety > 0) {
                        mOffsety = Math.abs((int) (mMaxDistance * sinvalue));
                    } else {
                        mOffsety = -Math.abs((int) (mMaxDistance * sinvalue));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Touchx=lightWidth / 2;
                Touchy=lightHeigh / 2;


                // In mVtype mode only x springs back; y keeps its position.
                if(mVtype){
                    mOffsetx = (int) 0;
                }else{
                    mOffsetx = (int) 0;
                    mOffsety = (int) 0;
                    addsoce=0;


                }


                break;

        }
        return true;

    }
    public void setmylefoffset(){
        mOffsety=mTrackHeigh / 2 - mThumbHeight / 2;
        invalidate();
    }
    int addsoce;
    /**
     * Turning mVtype on puts the thumb at full travel downward. Turning it off stores the current
     * y in lasroffsety and then centres the thumb.
     */
    public void sertype(boolean relay){
        mVtype=relay;
        if(mVtype){
            mOffsetx = 0;
            mOffsety = lasroffsety;
            mOffsety =(int) ( mTrackHeigh / 2 - mThumbHeight / 2);
        }else{
            //归零
            mOffsetx = 0;
            lasroffsety=mOffsety;
            mOffsety = 0;
            addsoce=0;
        }
        invalidate();
    }
    public void setXY(float x, float y) {
        double mMaxDistance = (mTrackHeigh / 2 - mThumbHeight / 2);
        //获取相对于大范围的原点 x,y坐标 带偏移 通过在操作区域模板绘制
        mOffsetx = (int) (x - lightWidth / 2 + 0.5f);
        mOffsety = (int) (y - lightHeigh / 2 + 0.5f);
        //斜边
        double scach = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;

        //求出cos值
        double cosvalue=Math.abs(mOffsetx)/scach;
        //求出sin值
        double sinvalue=Math.abs(mOffsety)/scach;


        if (scach >= mMaxDistance) {
            //处理透层移动范围
            if (mOffsetx > 0) {
                mOffsetx = Math.abs((int) (mMaxDistance * cosvalue));
            } else {
                mOffsetx = -Math.abs((int) (mMaxDistance * cosvalue));
            }

            if (mOffsety > 0) {
                mOffsety = Math.abs((int) (mMaxDistance * sinvalue));
            } else {
                mOffsety = -Math.abs((int) (mMaxDistance * sinvalue));
            }
        }


    }

    //开始坐标 蓝点
    //第一个点为第一条线的终点，也为第二条线的起点x0
    //第二个点为第一条线的起点，y0
    //第三个点为第二条线的终点x1, y1
    public int getRotationBetweenLines(float centreX,float centreY,float lastY, float lastX) {
        // k1 is always 0, so tmpDegree reduces to atan(|k2|) in degrees. The caller passes the
        // touch x as lastY and the touch y as lastX. For example, centre (50,50) and touch (100,0)
        // give k2 = -1, tmpDegree 45 and rotation 45.
        double k1 = (double) (centreY - centreY) / (centreX * 2 - centreX);
        double k2 = (double) (lastX - centreY) / (lastY - centreX);
        double tmpDegree = Math.atan((Math.abs(k1 - k2)) / (1 + k1 * k2)) / Math.PI * 180;
        double rotation = 0f;

        if ((lastY > centreX) && (lastX < centreY)) {
            rotation = 90 - tmpDegree;
        } else if ((lastY > centreX) && (lastX > centreY)) {
            rotation = 90 + tmpDegree;
        } else if ((lastY < centreX) && (lastX > centreY)) {
            rotation = 270 - tmpDegree;
        } else if ((lastY < centreX) && (lastX < centreY)) {
            rotation = 270 + tmpDegree;
        } else if ((lastY == centreX) && (lastX > centreY)) {
            rotation = 180;
        } else if ((lastY == centreX) && (lastX < centreY)) {
            rotation = 0;
        }

        return (int) rotation;
    }

    /**
     * Maps an offset in [-midvaule, midvaule] linearly onto [0, MAXVALUE]. With midvaule 100: -100
     * gives 0, 0 gives 128, 100 gives 256. Offsets past the range are not clamped.
     */
    public int countRealVaule(int amplext, double midvaule) {

        //第一步 获取最大范围 范围归零
        int realvalue = (int) ((amplext + midvaule) * MAXVALUE / (2 * midvaule));

        return realvalue;

    }







}
