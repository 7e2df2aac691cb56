/*
 * Stand-in for the native library's texture (NativeTexture's native methods): init makes a GL
 * texture, external OES when asked, and release deletes it.
 */
package core;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.NativeTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeTexture.class)
public class ShadowNativeTexture {
    private int texture;

    @Implementation
    protected void init(boolean isOES) {
        texture = EglUtils.generateTexture(isOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D);
    }

    @Implementation
    protected int texture() {
        return texture;
    }

    @Implementation
    protected void release() {
        EglUtils.releseTexture(texture);
        texture = 0;
    }
}
