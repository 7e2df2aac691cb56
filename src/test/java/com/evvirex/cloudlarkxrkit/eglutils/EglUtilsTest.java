/*
 * Checks EglUtils under Robolectric, with the host EGL shadow extended so that each
 * eglCreateContext records the context it was asked to share. One test walks the cached EGL base
 * through init, reuse and release. The other covers texture names, the GLES error check and float
 * buffer creation. EglUtils keeps its context and base in static fields, so the @Before releases
 * both and each test starts with nothing cached.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;

import device.ShadowHostEGL14;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EglUtilsTest.SharedContextEGL14.class)
public class EglUtilsTest {
    /** The host's EGL, remembering the context each new context was asked to share. */
    @Implements(EGL14.class)
    public static class SharedContextEGL14 extends ShadowHostEGL14 {
        /**
         * Static because the shadowed method is static. It holds the share argument of the latest
         * context creation, which the test compares with EglUtils.context.
         */
        static EGLContext sharedContext;

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes, int offset) {
            sharedContext = share;
            // Delegates to Robolectric's shadow, so a real context object still comes back.
            return ShadowEGL14.eglCreateContext(display, config, share, attributes, offset);
        }
    }

    @Before
    public void forgetTheCachedBase() {
        EglUtils.releaseEglBase();
        EglUtils.releaseContext();
    }

    @Test
    public void oneCachedBaseSharesTheHostContextWithItsOwnPbuffer() {
        assertFalse(EglUtils.isContextInited());
        EglUtils.initContext();
        assertTrue(EglUtils.isContextInited());

        EglBase14 base = (EglBase14) EglUtils.getEglBase();
        // The base's context was created with EglUtils.context as its share argument.
        assertSame(EglUtils.context, SharedContextEGL14.sharedContext);
        assertNotEquals(EGL14.EGL_NO_SURFACE, base.eglSurface);
        // A second call returns the cached base rather than building another.
        assertSame(base, EglUtils.getEglBase());

        EglUtils.releaseEglBase();
        // Releasing resets the surface field on the old object, and the next getEglBase builds a
        // new base.
        assertEquals(EGL14.EGL_NO_SURFACE, base.eglSurface);
        assertNotSame(base, EglUtils.getEglBase());

        EglUtils.releaseContext();
        assertFalse(EglUtils.isContextInited());
    }

    @Test
    public void texturesErrorsAndBuffers() {
        int first = EglUtils.generateTexture(GLES20.GL_TEXTURE_2D);
        // Two generations give distinct names. Only the first is released, and checkNoGLES2Error
        // is expected not to throw afterwards.
        assertNotEquals(first, EglUtils.generateTexture(GLES20.GL_TEXTURE_2D));
        EglUtils.releseTexture(first);
        EglUtils.checkNoGLES2Error("no error");

        FloatBuffer buffer = EglUtils.createFloatBuffer(new float[]{1, 2, 3});
        // The buffer comes back at position 0, so a reader gets the values from the start without
        // flipping it.
        assertEquals(0, buffer.position());
        float[] read = new float[3];
        buffer.get(read);
        assertArrayEquals(new float[]{1, 2, 3}, read, 0);
    }
}
