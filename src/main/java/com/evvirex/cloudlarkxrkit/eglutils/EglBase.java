/*
 * The EGL base EglUtils caches: configAttributes asks for an RGBA 8888, OpenGL ES 3 config with a
 * pbuffer surface, and makeCurrent binds the base's context and surface to the calling thread.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.EGL14;
import android.opengl.EGLExt;

public interface EglBase {
    int[] configAttributes = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    void makeCurrent();
}
