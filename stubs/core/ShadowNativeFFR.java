/*
 * Stand-in for the native library's foveated-rendering pass (NativeFFR's native methods): a plain
 * pass that draws its input OES texture into its own frame buffer and gives that texture. The
 * foveation decode itself is the native library's and is not rebuilt; the target has the size of
 * a 1920x1080 stream.
 */
package core;

import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.render.NativeFFR;
import com.evvirex.cloudlarkxrkit.render.NativeTexture;

import gl.FrameBuffer;
import gl.QuadDrawer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFFR.class)
public class ShadowNativeFFR {
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final FrameBuffer target = new FrameBuffer(GLES20.GL_RGB);
    private final QuadDrawer drawer = new QuadDrawer();
    private NativeTexture input;

    @Implementation
    protected void init(NativeTexture input) {
        this.input = input;
    }

    @Implementation
    protected void initDataNative() {
        target.setSize(WIDTH, HEIGHT);
    }

    @Implementation
    protected void render() {
        target.bind();
        drawer.drawExternal(input.texture(), IDENTITY, IDENTITY, 1, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, null);
        target.unbind();
    }

    @Implementation
    protected int texture() {
        return target.texture;
    }

    @Implementation
    protected void release() {
        target.release();
    }
}
