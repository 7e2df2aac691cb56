/*
 * An offscreen colour target: a 2D texture of the given format, attached as colour attachment 0
 * of a framebuffer. Nothing is made until setSize, which runs on the thread whose context is
 * current; the constructor makes no GL call.
 */
package gl;

import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

public class FrameBuffer {
    private final int format;
    public int texture = 0;
    public int frameBuffer = 0;
    private int width = 0;
    private int height = 0;

    public FrameBuffer(int format) {
        this.format = format;
    }

    /**
     * Makes the texture and framebuffer, or remakes them when the size changes.
     */
    public void setSize(int width, int height) {
        if (texture != 0 && width == this.width && height == this.height) {
            return;
        }
        release();
        this.width = width;
        this.height = height;
        texture = EglUtils.generateTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        frameBuffer = frameBuffers[0];
        bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        unbind();
        EglUtils.checkNoGLES2Error("FrameBuffer.setSize");
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        if (texture != 0) {
            EglUtils.releseTexture(texture);
            texture = 0;
        }
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = 0;
        }
        width = 0;
        height = 0;
    }
}
