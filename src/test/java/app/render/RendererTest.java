/*
 * Checks in what order Renderer draws into which framebuffer, with which texture, viewport and eye
 * half, by swapping Robolectric's GLES20 for a shadow that records each glDrawArrays as one
 * string. Setup sizes the targets to 1921x1080 and gives a LoadingRenderer a logo texture. The
 * tests then compare the recorded lists for per-eye targets and for multiview, the latter before
 * and after overlay.frameCount is set to 200.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.vrcontexts.LoadingRenderer;
import com.evvirex.cloudlarkxrkit.vrcontexts.LoadingRendererTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererTest.DrawRecordingGLES20.class)
public class RendererTest {
    /** Robolectric's GL, noting for each draw the framebuffer, texture, viewport and eye half. */
    @Implements(GLES20.class)
    public static class DrawRecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so they carry over between tests; each entry is built from whatever was bound
         * last before the draw.
         */
        static final List<String> draws = new ArrayList<>();
        static int frameBuffer;
        static String texture;
        static String viewport;
        static Buffer attributes;

        @Implementation
        protected static void glBindFramebuffer(int target, int buffer) {
            frameBuffer = buffer;
        }

        @Implementation
        protected static void glBindTexture(int target, int id) {
            // Binding 0 is ignored, so the unbind at the end of a draw does not erase the name the
            // next entry would otherwise lose.
            if (id != 0) {
                texture = (target == GLES20.GL_TEXTURE_2D ? "2d" : "oes") + id;
            }
        }

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            viewport = x + "," + y + " " + width + "x" + height;
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer buffer) {
            // Only the last pointer is kept; QuadDrawer sets the texture coordinates after the
            // positions, so at draw time this is the texCoords buffer.
            attributes = buffer;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Compared by identity, so an eye half is tagged only when Renderer passes its own
            // leftTexCoords or rightTexCoords buffer.
            String half = attributes == Renderer.leftTexCoords ? " left" : attributes == Renderer.rightTexCoords ? " right" : "";
            draws.add("fb" + frameBuffer + " " + texture + " " + viewport + half);
        }
    }

    private final Renderer renderer = new Renderer();
    private LoadingRenderer overlay;

    @Before
    public void sizeTargets() {
        RenderInfo info = LoadingRendererTest.renderInfo();
        // An odd width: 1921 / 2 in integer division gives an eyeWidth of 960, while the compose
        // target keeps all 1921.
        renderer.setSize(1921, 1080, info);
        overlay = new LoadingRenderer(false, info, () -> { });
        // A known name, so overlay draws show up as "2d101".
        overlay.logoTexture = 101;
        // Drops the draws made during setup and any left over from an earlier test.
        DrawRecordingGLES20.draws.clear();
    }

    @Test
    public void perEyeTargetsGetTheirHalfWithTheOverlayOnTop() {
        assertEquals(960, renderer.eyeWidth);
        renderer.render(7, true, false, false, overlay);

        int left = renderer.leftRgbTarget.frameBuffer;
        int right = renderer.rightRgbTarget.frameBuffer;
        // Each eye's target gets the stream texture on its half, then the logo drawn on top in the
        // same framebuffer.
        assertEquals(Arrays.asList(
                "fb" + left + " oes7 0,0 960x1080 left",
                "fb" + left + " 2d101 0,0 960x1080",
                "fb" + right + " oes7 0,0 960x1080 right",
                "fb" + right + " 2d101 0,0 960x1080"), DrawRecordingGLES20.draws);
    }

    @Test
    public void multiviewBlendsTheOverlayOnlyWhileItFades() {
        renderer.render(7, false, true, false, overlay);

        int compose = renderer.composeTarget.frameBuffer;
        // Here the logo goes into the two RGBA targets first, then the compose target gets the
        // stream texture at full width and the two RGBA textures at x 0 and x 960.
        assertEquals(Arrays.asList(
                "fb" + renderer.leftRgbaTarget.frameBuffer + " 2d101 0,0 960x1080",
                "fb" + renderer.rightRgbaTarget.frameBuffer + " 2d101 0,0 960x1080",
                "fb" + compose + " 2d7 0,0 1921x1080",
                "fb" + compose + " 2d" + renderer.leftRgbaTarget.texture + " 0,0 960x1080",
                "fb" + compose + " 2d" + renderer.rightRgbaTarget.texture + " 960,0 960x1080"),
                DrawRecordingGLES20.draws);

        overlay.frameCount = 200;
        DrawRecordingGLES20.draws.clear();
        renderer.render(7, true, true, false, overlay);
        // Once frameCount is 200, only the stream texture is drawn to the compose target.
        assertEquals(Arrays.asList("fb" + compose + " oes7 0,0 1921x1080"), DrawRecordingGLES20.draws);
    }
}
