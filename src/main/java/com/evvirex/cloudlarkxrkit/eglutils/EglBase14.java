/*
 * An EGL14 context on the default display that shares the given context, as an OpenGL ES 3
 * context. eglSurface stays EGL_NO_SURFACE until EglUtils gives it its pbuffer. A failing EGL call
 * throws RuntimeException with the EGL error in hex.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class EglBase14 implements EglBase {
    public EGLDisplay eglDisplay;
    public EGLConfig eglConfig;
    public EGLContext eglContext;
    /**
     * makeCurrent and swapBuffers use whatever surface this field holds when they are called, so
     * it must hold the pbuffer before anything is drawn through this base.
     */
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public EglBase14(EGLContext sharedContext, int[] configAttributes) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw eglError("Unable to get EGL14 display");
        }
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither value is read afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw eglError("Unable to initialize EGL14");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; a false return, zero matches or a null slot all
        // throw, so eglConfig is never null once the constructor returns.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw eglError("Unable to find a suitable EGL config");
        }
        eglConfig = configs[0];
        // Client version 3 matches the ES3 renderable bit in configAttributes; when sharedContext
        // is a real context, its textures are visible in this one.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttributes, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw eglError("Failed to create EGL context");
        }
    }

    @Override
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw eglError("eglMakeCurrent failed");
        }
    }

    /**
     * Unbinds any context from the calling thread, so this context can then be made current on
     * another thread.
     */
    public void releaseCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw eglError("eglReleaseCurrent failed");
        }
    }

    public void swapBuffers() {
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            throw eglError("eglSwapBuffers failed");
        }
    }

    /**
     * eglGetError reports and clears the thread's last error, so it must run straight after the
     * failing call; EGL_BAD_MATCH, for example, reads ": 0x3009".
     */
    private static RuntimeException eglError(String message) {
        return new RuntimeException(message + ": 0x" + Integer.toHexString(EGL14.eglGetError()));
    }
}
