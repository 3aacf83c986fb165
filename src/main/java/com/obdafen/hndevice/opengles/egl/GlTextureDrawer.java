package com.obdafen.hndevice.opengles.egl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport through a small shader that applies contrast and
 * brightness. It must be created and used on a thread with a current GL context.
 */
public class GlTextureDrawer {
    private static final String VERTEX = "attribute vec4 aPos;attribute vec2 aTex;uniform mat4 uTexMatrix;"
            + "varying vec2 vTex;void main(){gl_Position=aPos;vTex=(uTexMatrix*vec4(aTex,0.0,1.0)).xy;}";
    private static final String FRAGMENT = "precision mediump float;varying vec2 vTex;uniform SAMPLER sTex;"
            + "uniform float uContrast;uniform float uBrightness;void main(){vec4 c=texture2D(sTex,vTex);"
            + "gl_FragColor=vec4((c.rgb-0.5)*uContrast+0.5+uBrightness,c.a);}";
    // x, y, s, t: the picture's top row goes to the top of the viewport
    private static final float[] QUAD = {-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private final int target;
    private final int program;
    private final FloatBuffer quad;
    private float[] texMatrix = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

    public GlTextureDrawer(boolean isOes) {
        target = isOes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        String fragment = isOes ? "#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT.replace("SAMPLER", "samplerExternalOES") : FRAGMENT.replace("SAMPLER", "sampler2D");
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    /**
     * A new texture of this drawer's kind, with linear filtering and edges clamped.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * The texture's own transform (a SurfaceTexture's); identity unless set.
     */
    public void setTexMatrix(float[] texMatrix) {
        this.texMatrix = texMatrix;
    }

    public void draw(int texture, float contrast, float brightness) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTex"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uContrast"), contrast);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBrightness"), brightness);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
