/*
 * Captures the EGL context, display and surfaces that are current on the calling thread into
 * static fields. It then builds one shared EglBase14 from the captured context and gives it its
 * own 1x1 pbuffer so it can be made current off-screen. initContext should run before getEglBase,
 * because the base is built from whatever `context` holds at that moment. The remaining helpers
 * create and delete GL textures, check glGetError, and pack float arrays into buffers for GL.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.LarkxrLogBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class EglUtils {

    /**
     * Set by initContext from the calling thread's current EGL state and reset by releaseContext;
     * isContextInited looks only at this field and `display`.
     */
    public static EGLContext  context       = EGL14.EGL_NO_CONTEXT;
    public static EGLDisplay  display       = EGL14.EGL_NO_DISPLAY;
    public static EGLSurface  drawSurface;
    /**
     * The chained assignment starts both drawSurface and readSurface at EGL_NO_SURFACE.
     */
    public static EGLSurface  readSurface   = drawSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Built lazily by getEglBase and cleared by releaseEglBase, so at most one instance is cached
     * at a time.
     */
    public static EglBase     eglBase       = null;


    /**
     * Returns the cached base if there is one; otherwise it creates an EglBase14 sharing
     * `context`, makes it current, and attaches a 1x1 pbuffer surface directly to its fields. The
     * base is cached only once all of that has succeeded.
     */
    public static EglBase getEglBase() {
        if(eglBase != null){
            return eglBase;
        }

        for (int config:EglBase.configAttributes) {
            Log.d("EglUtils","============config attributes:"+config);
        }
        EglBase14 eglBase14 = new EglBase14(context, EglBase.configAttributes);
        try {
            eglBase14.makeCurrent();

            final int width = 1;
            final int height = 1;

            // Attributes of a 1x1 pixel buffer surface, terminated with EGL_NONE.
            final int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
            // A freshly built base is expected to have no surface, since the pbuffer is written
            // straight into its field.
            if (eglBase14.eglSurface != EGL14.EGL_NO_SURFACE) {
                throw new RuntimeException("Already has an EGLSurface");
            }
            eglBase14.eglSurface = EGL14.eglCreatePbufferSurface(eglBase14.eglDisplay, eglBase14.eglConfig, surfaceAttribs, 0);
            if (eglBase14.eglSurface == EGL14.EGL_NO_SURFACE) {
                // The EGL error code is appended in hex.
                throw new RuntimeException(
                        "Failed to create pixel buffer surface with size " + width + "x" + height + ": 0x"
                                + Integer.toHexString(EGL14.eglGetError()));
            }
        } catch (RuntimeException e) {
            // A half-built base is not cached: its context is destroyed, and the next call builds anew.
            EGL14.eglDestroyContext(eglBase14.eglDisplay, eglBase14.eglContext);
            throw e;
        }
        eglBase = eglBase14;
        return eglBase;
    }


    /**
     * Teardown order matters: the base is made current so its surface can be destroyed, and
     * released before its context is destroyed. The thread is then released and the display
     * terminated, and the fields are cleared so the next getEglBase builds a new base.
     */
    public static void releaseEglBase(){
        Log.i("EglUtils", LarkxrLogBuilder.newBuilder("Larkxr Release EglBase:").append(eglBase == null).toString());
        if(eglBase != null){
        	EglBase14 eglBase14 = (EglBase14) eglBase;
	        eglBase14.makeCurrent();
	        if (eglBase14.eglSurface != EGL14.EGL_NO_SURFACE) {
	            EGL14.eglDestroySurface(eglBase14.eglDisplay, eglBase14.eglSurface);
	            eglBase14.eglSurface = EGL14.EGL_NO_SURFACE;
	        }
	        eglBase14.releaseCurrent();
	        EGL14.eglDestroyContext(eglBase14.eglDisplay, eglBase14.eglContext);
	
	        EGL14.eglReleaseThread();
	        EGL14.eglTerminate(eglBase14.eglDisplay);
	        eglBase14.eglContext = EGL14.EGL_NO_CONTEXT;
	        eglBase14.eglDisplay = EGL14.EGL_NO_DISPLAY;
	        eglBase14.eglConfig = null;
	        eglBase = null;
	        // Unlike in initContext, a GL error here is not caught and reaches the caller.
	        checkNoGLES2Error("release egl base failed");
        }
    }

    public static boolean isContextInited(){
        return context != EGL14.EGL_NO_CONTEXT && display != EGL14.EGL_NO_DISPLAY;
    }

    /**
     * Reads eglGetCurrent*, so it must run on the thread where the host context is current.
     * Missing handles are only logged; if the context or display is missing, isContextInited
     * returns false.
     */
    public static void initContext(){

        Log.d("EglUtils",LarkxrLogBuilder.newBuilder("initContext. Thread Name:").append(Thread.currentThread().getName()).toString());
        context = EGL14.eglGetCurrentContext();
        display = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (context == EGL14.EGL_NO_CONTEXT)
        {
            Log.d("EglUtils","eglContextSet: unityContext == EGL_NO_CONTEXT");
        }
        if (display == EGL14.EGL_NO_DISPLAY)
        {
            Log.d("EglUtils","eglContextSet: unityDisplay == EGL_NO_DISPLAY");
        }
        if (drawSurface == EGL14.EGL_NO_SURFACE)
        {
            Log.d("EglUtils","eglContextSet: unityDrawSurface == EGL_NO_SURFACE");
        }
        if (readSurface == EGL14.EGL_NO_SURFACE)
        {
            Log.d("EglUtils","eglContextSet: unityReadSurface == EGL_NO_SURFACE");
        }

        boolean   enableSync = true;

        // A swap interval of 1 ties buffer swaps to the display refresh, and enableSync is always
        // true here.
        boolean sync = EGL14.eglSwapInterval(display, enableSync ? 1 : 0);
        Log.d("EglUtils","sync setup " + sync);
        Log.d("EglUtils","eglContextSet: DONE");
        // A GL error is logged and swallowed, so initialization still counts as done.
        try {
            checkNoGLES2Error("init egl context failed");
        }catch (Exception e) {
            e.printStackTrace();
            Log.w("EglUtils","init context failed");
        }
    }

    /**
     * Only forgets the captured handles and destroys no EGL object.
     */
    public static void releaseContext(){
        Log.i("EglUtils","Larkxr release context");
        context = EGL14.EGL_NO_CONTEXT;
        display = EGL14.EGL_NO_DISPLAY;
        readSurface = drawSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Needs a current GL context. The texture gets linear filtering and clamp-to-edge wrapping,
     * and it stays bound to `target` on return.
     */
    public static int generateTexture(int target) {

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        EglUtils.checkNoGLES2Error("generateTexture");
        Log.i("EglUtils", "generateTexture" + textures[0]);
        return textureId;
    }

    /**
     * Errors are printed and swallowed so callers releasing resources are not interrupted.
     */
    public static void releseTexture(int textureIn){
        Log.i("EglUtils","release texture:" + textureIn);
        try {
            int[] textures = new int[1];
            textures[0] = textureIn;
            GLES20.glDeleteTextures(1, textures, 0);
            EglUtils.checkNoGLES2Error("release textrue failed:" + textureIn);
        }catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * glGetError returns and clears one error flag per call, so a single check can leave other
     * errors pending.
     */
    public static void checkNoGLES2Error(String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(msg + ": GLES20 error: " + error);
        }
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Allocate a direct ByteBuffer, using 4 bytes per float, and copy coords into it.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        // Native byte order lets GL read the floats as written. For example, 8 coords take 32
        // bytes, and position 0 makes reads start at the first coordinate.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }
}
