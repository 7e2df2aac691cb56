/*
 * Uploads a bitmap into a new texture of the given target and returns its id.
 */
package gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

public class TextureUtil {
    public static int createTexture(Bitmap bitmap, int target) {
        int texture = EglUtils.generateTexture(target);
        GLUtils.texImage2D(target, 0, bitmap, 0);
        EglUtils.checkNoGLES2Error("createTexture");
        return texture;
    }
}
