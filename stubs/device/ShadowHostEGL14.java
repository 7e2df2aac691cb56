/*
 * Stand-in for the device's EGL as the host app's render thread sees it: Robolectric's EGL shadow
 * already reports a current context; this completes it with the display that context is current
 * on and the window surface the host draws to and reads from.
 */
package device;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class ShadowHostEGL14 extends ShadowEGL14 {
    @Implementation
    protected static EGLDisplay eglGetCurrentDisplay() {
        return eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    }

    @Implementation
    protected static EGLSurface eglGetCurrentSurface(int readdraw) {
        return eglCreateWindowSurface(eglGetCurrentDisplay(), null, null, null, 0);
    }
}
