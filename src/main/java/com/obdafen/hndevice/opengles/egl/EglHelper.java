/*
 * Wraps the EGL10 steps that bind an OpenGL ES 2 context to an Android Surface. initEgl must run
 * first, on the thread that will draw. It initializes the default display, picks an RGBA8888
 * config with 8-bit depth and stencil, creates a context (shared with the given one when not null)
 * and a window surface, and makes them current. swapBuffers then presents each frame, and
 * destroyEgl unbinds and frees the surface, context and display in that order. The fields hold
 * this state between calls.
 */
package com.obdafen.hndevice.opengles.egl;

import android.opengl.EGL14;
import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL的辅助类，用于创建egl的参数
 */

public class EglHelper {

    private EGL10 mEgl;
    /**
     * egl显示窗口
     */
    private EGLDisplay mEglDisplay;

    /**
     * egl渲染环境
     */
    private EGLContext mEGLContext;

    /**
     * egl渲染surface
     */
    private EGLSurface mEGLSurface;
    public EglHelper() {

    }
    /**
     * 初始化opengl的环境
     *
     * @param surface
     */
    public void initEgl(Surface surface, EGLContext context) {
        // 1、创建EGL,也就是创建OpenGL
        mEgl = (EGL10) EGLContext.getEGL();

        // 2、创建显示窗口
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }


        // 初始化  Version 里面存着EGL最大的版本号和最小的版本号
        int[] version = new int[2];
        // On success, version receives the major and minor EGL version.
        if (!mEgl.eglInitialize(mEglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed");
        }

        // 3、获取显示配置参数
        int[] attrib_list = {
                // 红色
                EGL10.EGL_RED_SIZE, 8,
                // 绿色
                EGL10.EGL_GREEN_SIZE, 8,
                // 蓝色
                EGL10.EGL_BLUE_SIZE, 8,
                // 透明度
                EGL10.EGL_ALPHA_SIZE, 8,
                // 深度，公式中的z轴空间
                EGL10.EGL_DEPTH_SIZE, 8,
                EGL10.EGL_STENCIL_SIZE, 8,
                // 渲染类型 OpenGL ES 2
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        // 正式开始获取配置
        int[] numConfigs = new int[1];
        // This first call passes a null array, so it only counts the matching configs into
        // numConfigs; the second call fills an array of that size, and configs[0] is used.
        if (!mEgl.eglChooseConfig(mEglDisplay, attrib_list, null, 1, numConfigs)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }


        // 根据 eglChooseConfig方法获得的配置参数，获取总数
        int numConfigsCount = numConfigs[0];
        if (numConfigsCount <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigsCount];
        if (!mEgl.eglChooseConfig(mEglDisplay, attrib_list, configs, numConfigsCount, numConfigs)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }

        // 4、创建 EglContext 上下文（渲染环境）
        int[] attr_ctx = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };

        // With a non-null context, the new one shares GL objects such as textures with it.
        if (context != null) {
            mEGLContext = mEgl.eglCreateContext(mEglDisplay, configs[0], context, attr_ctx);
        } else {
            mEGLContext = mEgl.eglCreateContext(mEglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, attr_ctx);
        }
        // 5、创建 EglSurface (渲染surface)
        mEGLSurface = mEgl.eglCreateWindowSurface(mEglDisplay, configs[0], surface, null);

        // 6、绑定 egl上下文
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent fail");

        }
    }

    /**
     * 提交一次渲染数据，返回值表示是提交是否成功
     *
     * @return
     */
    public boolean swapBuffers() {
        // Throws when initEgl has not run yet or destroyEgl has already cleared mEgl.
        if (mEgl != null) {
            return mEgl.eglSwapBuffers(mEglDisplay, mEGLSurface);
        } else {
            throw new RuntimeException("egl is null");
        }
    }

    public EGLContext getEGLContext() {
        return mEGLContext;
    }


    /**
     * 销毁opengl
     */
    public void destroyEgl() {
        // Unbinds first so the surface and context are no longer current when they are destroyed.
        // Because mEgl is nulled at the end, a second call does nothing.
        if (mEgl != null) {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT); // 解绑当前上下文
            mEgl.eglDestroySurface(mEglDisplay, mEGLSurface);
            mEGLSurface = null;
            mEgl.eglDestroyContext(mEglDisplay, mEGLContext);
            mEGLContext = null;
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
            mEgl = null;
        }
    }
}
