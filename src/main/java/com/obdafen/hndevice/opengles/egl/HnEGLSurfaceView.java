/*
 * Gives a SurfaceView its own render thread with an EGL context that drives a pluggable
 * ChEGLRender. surfaceCreated starts a new ChEGLThread for the surface, surfaceChanged hands it
 * the size through volatile fields and flags, and surfaceDestroyed stops the thread and waits for
 * it. The thread sets up EGL, then on each pass calls onSurfaceCreated and onSurfaceChanged once
 * for each raised flag, and calls onDrawFrame before swapping buffers. Passes are paced either by
 * a ~33 ms sleep or by waiting for requestRender. setRender must come before setRenderMode, which
 * throws otherwise.
 */
package com.obdafen.hndevice.opengles.egl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLContext;

/**
 * 自带 EGL 渲染线程的 SurfaceView
 */
public abstract class HnEGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private  final String TAG = "CCC-HnEGLSurfaceView";

    private ChEGLThread chEGLThread;
    private ChEGLRender chEGLRender;
    private Surface surface;
    /**
     * Passed to initEgl as the context to share with; while it is null, the thread creates an
     * unshared context.
     */
    private EGLContext eglContext;

    /**
     *  渲染的模式
     */
    private int mRenderMode =  RENDER_MODE_CONTINUOUSLY;

    /**
     * 脏渲染，需要手动调一次，才会进行渲染--》调requestRender才渲染一次画面，
     * 比较省电
     */
    public static final int RENDER_MODE_WHEN_DIRTY = 0;

    /**
     * 持续渲染，相当性能
     */
    public static final int RENDER_MODE_CONTINUOUSLY = 1;


    public HnEGLSurfaceView(Context context) {
        this(context, null);
    }

    public HnEGLSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HnEGLSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }


    /**
     * 设置绘制渲染器
     * @param chEGLRender
     */
    public void setRender(ChEGLRender chEGLRender){
        this.chEGLRender = chEGLRender;
    }


    /**
     * 设置渲染的模式
     * @param renderMode
     */
    public void setRenderMode(int renderMode){
        // Throws when no renderer is set yet, so setRender must be called first.
        if (this.chEGLRender == null){
            throw new RuntimeException("must set render before");
        }
        this.mRenderMode = renderMode;
    }


    public EGLContext getEglContext(){
        if (chEGLThread != null){
           return chEGLThread.getEGLContext();
        }
        return null;
    }

    /**
     * 手动渲染
     */
    public void requestRender(){
        if(chEGLThread != null){
            chEGLThread.requestRender();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated: ");
        // Keeps the first surface handed in until surfaceDestroyed clears it.
        if (surface == null){
            this.surface = holder.getSurface();
        }
        // The thread reads the view's surface, mode and renderer through this weak reference on
        // each pass.
        chEGLThread = new ChEGLThread(new WeakReference<HnEGLSurfaceView>(this));
        chEGLThread.isCreate = true;
        chEGLThread.start();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged: " +width +"*" + height);
        // The size is written before the flag; on its next pass the thread reads both and calls
        // onSurfaceChanged once.
        chEGLThread.width = width;
        chEGLThread.height = height;
        chEGLThread.isChange = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed: ");
        // Flags exit and wakes the thread, then waits until it has stopped drawing and released
        // EGL, because the surface goes once this returns.
        chEGLThread.onDestroy();
        try {
            chEGLThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        chEGLThread = null;
        surface = null;
        eglContext =null;
    }

    public interface ChEGLRender{
        void onSurfaceCreated();
        void onSurfaceChanged(int width, int height);
        void onDrawFrame();
    }

    static class ChEGLThread extends Thread{

        private WeakReference<HnEGLSurfaceView> chEGLSurfaceViewWeakReference;
        private EglHelper eglHelper = null;
        private Object renderLock = null;

        /**
         * Set from the UI thread and read by the render thread, hence volatile.
         */
        private volatile boolean isExit = false;
        private volatile boolean isCreate = false;
        private volatile boolean isChange = false;
        private boolean isStart = false;
        /**
         * Set by requestRender and read under the lock, so a request made while the thread is
         * drawing is not lost.
         */
        private boolean isRequest = false;

        private String TAG = "CCC-ChEGLThread";
        /**
         * surface 尺寸变化时的宽度
         */
        private volatile int width;
        /**
         * surface 尺寸变化时的高度
         */
        private volatile int height;

        public ChEGLThread(WeakReference<HnEGLSurfaceView> chEGLSurfaceViewWeakReference) {
            this.chEGLSurfaceViewWeakReference = chEGLSurfaceViewWeakReference;
            // Set here and not in run, so an onDestroy that comes before the thread runs holds.
            isExit = false;
            isStart = false;
        }

        @Override
        public void run() {
            super.run();
            renderLock = new Object();
            eglHelper = new EglHelper();
            // Runs initEgl on this thread so the context is current here; every renderer callback
            // therefore runs on this thread.
            eglHelper.initEgl(chEGLSurfaceViewWeakReference.get().surface, chEGLSurfaceViewWeakReference.get().eglContext);
            while (true){
                if (isExit){
                    release();
                    break;
                }
                // The first pass skips waiting so a frame is drawn at once; in dirty mode, later
                // passes block until requestRender or onDestroy, unless one came since the last
                // pass.
                if(isStart){
                    if (chEGLSurfaceViewWeakReference.get().mRenderMode ==
                            HnEGLSurfaceView.RENDER_MODE_WHEN_DIRTY){
                        synchronized (renderLock){
                            try {
                                if (!isRequest && !isExit) {
                                    renderLock.wait();
                                }
                                isRequest = false;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if (chEGLSurfaceViewWeakReference.get().mRenderMode ==
                            HnEGLSurfaceView.RENDER_MODE_CONTINUOUSLY){
                        try {
                            // 1000/30 is integer division giving 33 ms, so frames come at most
                            // about 30 per second, plus drawing time.
                            Thread.sleep(1000/30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Any mode other than 0 or 1 ends the render thread with this exception.
                        throw  new RuntimeException("mRenderMode is wrong value");
                    }
                }
                // Woken by onDestroy: nothing more is drawn.
                if (isExit){
                    continue;
                }
                onCreate();
                onChange(width,height);
                onDraw();
                isStart = true;
            }
        }

        private void onCreate() {
            // The flag is cleared before the callback, so it runs once per thread. If no renderer
            // is set yet, the flag stays raised until one is set.
            if(isCreate && chEGLSurfaceViewWeakReference.get().chEGLRender != null){
                isCreate =false;
                chEGLSurfaceViewWeakReference.get().chEGLRender.onSurfaceCreated();
            }
            
        }

        private void onChange(int width, int height) {
            if(isChange && chEGLSurfaceViewWeakReference.get().chEGLRender != null){
                isChange =false;
                chEGLSurfaceViewWeakReference.get().chEGLRender.onSurfaceChanged(width, height);
            }
            
        }

        private void onDraw() {
            if(chEGLSurfaceViewWeakReference.get().chEGLRender != null&&eglHelper != null){
                chEGLSurfaceViewWeakReference.get().chEGLRender.onDrawFrame();
                // On the first pass, onDrawFrame runs twice before the single swap.
                if (!isStart){
                    chEGLSurfaceViewWeakReference.get().chEGLRender.onDrawFrame();
                }
                eglHelper.swapBuffers();
            }
        }


        /**
         * renderLock is null before run starts and after release, so requests made then are ignored.
         */
        private void requestRender(){
            // Read once, because release clears it on the render thread.
            Object lock = renderLock;
            if (lock != null){
                synchronized (lock){
                    isRequest = true;
                    lock.notifyAll();
                }
            }
        }

        public void onDestroy(){
            Log.d(TAG, "onDestroy: ");
            isExit =true;
            requestRender();
        }

        /**
         * Acts only once while eglHelper is set. Clearing renderLock makes later requestRender
         * calls no-ops, and the view reference is dropped.
         */
        public void release(){
            if(eglHelper != null){
                Log.d(TAG, "release: ");
                eglHelper.destroyEgl();
                eglHelper = null;
                renderLock =null;
                chEGLSurfaceViewWeakReference = null;
            }
        }

        /**
         * Returns null before run has set up EGL and after release.
         */
        public EGLContext getEGLContext(){
            if (eglHelper != null){
                return eglHelper.getEGLContext();
            }
            return null;
        }

    }
}
