/*
 * Draws a source texture, external or regular, into offscreen framebuffers for two eyes. setSize
 * must run first so that every target matches the view size all draws share. In multiview
 * the whole frame goes into composeTarget. While a loading overlay is still fading, the
 * overlay is drawn per eye into transparent RGBA targets and blended over that frame. Otherwise
 * each eye target gets its own half of a side-by-side source through leftTexCoords or
 * rightTexCoords, with any overlay drawn on top.
 */
package app.render;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.LoadingRenderer;

import java.nio.FloatBuffer;

import gl.FrameBuffer;
import gl.GlMatrices;
import gl.QuadDrawer;

public class Renderer {

    /**
     * Four corners with u limited to 0..0.5, so a left-eye draw samples only the left half of a
     * side-by-side source.
     */
    public static final FloatBuffer leftTexCoords = EglUtils.createFloatBuffer(new float[]{
        0f, 0f,
        0.5f, 0f,
        0f, 1f,
        0.5f, 1f,
    });

    /**
     * Same corner order as leftTexCoords but with u in 0.5..1, selecting the right half.
     */
    public static final FloatBuffer rightTexCoords = EglUtils.createFloatBuffer(new float[]{
        0.5f, 0f,
        1f, 0f,
        0.5f, 1f,
        1f, 1f,
    });

    public final FrameBuffer leftRgbTarget = new FrameBuffer(GLES20.GL_RGB);

    public final FrameBuffer rightRgbTarget = new FrameBuffer(GLES20.GL_RGB);

    /**
     * Per-eye RGBA targets are cleared to transparent, so only the loading overlay's pixels keep
     * alpha when blended over the frame.
     */
    public final FrameBuffer leftRgbaTarget = new FrameBuffer(GLES20.GL_RGBA);

    public final FrameBuffer rightRgbaTarget = new FrameBuffer(GLES20.GL_RGBA);

    /**
     * Full-size target for the multiview path; it holds both eyes at once.
     */
    public final FrameBuffer composeTarget = new FrameBuffer(GLES20.GL_RGB);

    public final QuadDrawer quadRenderer = new QuadDrawer();

    public final float[] flippedMatrix;

    public final float[] identityMatrix;

    public int viewWidth = 1920;

    public int viewHeight = 1080;

    public int eyeWidth = 960;

    public int eyeHeight = 1080;

    public Renderer() {
        Matrix m = new Matrix();

        m.reset();
        identityMatrix = GlMatrices.toArray(m);

        // The pre-operations apply to points in reverse order: shift by -0.5, negate y, shift
        // back. So y=0.25 becomes -0.25, then 0.25, then 0.75, and x is unchanged.
        m.preTranslate(0.5f, 0.5f);
        m.preScale(1.0f, -1.0f);
        m.preTranslate(-0.5f, -0.5f);
        flippedMatrix = GlMatrices.toArray(m);
    }

    /**
     * Must be called before render. Integer division gives each eye half the width, so 1921
     * becomes 960 and the odd pixel is dropped; the per-eye targets use viewHeight, which equals
     * eyeHeight.
     */
    public void setSize(int w, int h, RenderInfo renderInfo) {
        viewWidth = w;
        viewHeight = h;
        eyeWidth = viewWidth / 2;
        eyeHeight = viewHeight;

        buildProjection(renderInfo.fovLeft);
        buildProjection(renderInfo.fovRight);
        leftRgbTarget.setSize(eyeWidth, viewHeight);
        rightRgbTarget.setSize(eyeWidth, viewHeight);
        leftRgbaTarget.setSize(eyeWidth, viewHeight);
        rightRgbaTarget.setSize(eyeWidth, viewHeight);
        composeTarget.setSize(viewWidth, viewHeight);
    }

    public void render(int textureId, boolean external, boolean multiView, boolean flip, LoadingRenderer loadingRenderer) {
        // The overlay pass runs only while a loading renderer exists and its frameCount is under
        // 200; a null loadingRenderer also keeps the later getFadeAlpha calls from running.
        boolean fading = loadingRenderer != null && loadingRenderer.frameCount < 200;
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        float[] matrix = flip ? flippedMatrix : identityMatrix;

        if (multiView) {
            if (fading) {
                // draw the loading overlay per eye, then blend both halves over the full frame
                drawTarget(leftRgbaTarget, true, loadingRenderer);
                drawTarget(rightRgbaTarget, false, loadingRenderer);
                composeTarget.bind();
                // drawTarget left the viewport at eye size, so it is widened to the full view
                // before the frame is drawn.
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (external) {
                    // An identity model-view matrix with a full-view rectangle covers
                    // composeTarget with the whole source.
                    quadRenderer.drawExternal(textureId, identityMatrix, matrix, 1, viewWidth, viewHeight, 0, 0, viewWidth, viewHeight, null);
                } else {
                    quadRenderer.drawTexture(textureId, identityMatrix, matrix, 1, viewWidth, viewHeight, 0, 0, viewWidth, viewHeight, null);
                }
                // Drawn after the video so the overlays blend on top; the left half sits at x 0
                // and the right at x eyeWidth, both faded by getFadeAlpha.
                quadRenderer.drawFrame(leftRgbaTarget.texture, identityMatrix, loadingRenderer.getFadeAlpha(), eyeWidth, eyeHeight, 0, 0, eyeWidth, eyeHeight, null);
                quadRenderer.drawFrame(rightRgbaTarget.texture, identityMatrix, loadingRenderer.getFadeAlpha(), eyeWidth, eyeHeight, eyeWidth, 0, eyeWidth, eyeHeight, null);
                composeTarget.unbind();
            } else {
                composeTarget.bind();
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (external) {
                    quadRenderer.drawExternal(textureId, identityMatrix, matrix, 1, viewWidth, viewHeight, 0, 0, viewWidth, viewHeight, null);
                } else {
                    quadRenderer.drawTexture(textureId, identityMatrix, matrix, 1, viewWidth, viewHeight, 0, 0, viewWidth, viewHeight, null);
                }
                composeTarget.unbind();
            }
        } else {
            // Per-eye path: each eye target gets its half of the source, and any loading
            // overlay is drawn whatever frameCount holds.
            drawEyeLayer(leftRgbTarget, textureId, true, external, matrix, loadingRenderer);
            drawEyeLayer(rightRgbTarget, textureId, false, external, matrix, loadingRenderer);
        }
    }

    public final float[] buildProjection(Fov fov) {
        // Tangents of the half-angles give frustum edges at near-plane distance 1, and left and
        // bottom are negated so positive angles open outward. With 45° on each side the edges are
        // -1 and 1.
        float left = (float) Math.tan(Math.toRadians(fov.left));
        float right = (float) Math.tan(Math.toRadians(fov.right));
        float top = (float) Math.tan(Math.toRadians(fov.top));
        float bottom = (float) Math.tan(Math.toRadians(fov.bottom));

        float[] proj = new float[16];
        android.opengl.Matrix.frustumM(proj, 0, -left, right, -bottom, top, 1, 10);

        float[] translate = new float[16];
        // The eye sits at z 1.001 looking at the origin, so geometry at z 0 lies just beyond the
        // near plane.
        android.opengl.Matrix.setLookAtM(translate, 0,
                0, 0, 1.001f,
                0, 0, 0,
                0, 1, 0
        );

        float[] matrix = new float[16];
        android.opengl.Matrix.multiplyMM(matrix, 0, proj, 0, translate, 0);
        return matrix;
    }

    public final void drawTarget(FrameBuffer target, boolean isLeft, LoadingRenderer loadingRenderer) {
        target.bind();
        GLES20.glViewport(0, 0, eyeWidth, viewHeight);
        // Cleared with zero alpha so that pixels the overlay leaves untouched stay transparent
        // when this target is blended later.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (loadingRenderer != null) {
            loadingRenderer.draw(isLeft);
        }

        target.unbind();
    }

    public final void drawEyeLayer(FrameBuffer target, int textureId, boolean isLeft, boolean external, float[] matrix, LoadingRenderer loadingRenderer) {
        target.bind();
        GLES30.glDrawBuffers(1, new int[]{GLES30.GL_COLOR_ATTACHMENT0}, 0);
        GLES20.glViewport(0, 0, eyeWidth, viewHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (external) {
            quadRenderer.drawExternal(textureId, identityMatrix, matrix, 1, eyeWidth, viewHeight, 0, 0, eyeWidth, viewHeight, isLeft ? leftTexCoords : rightTexCoords);
        } else {
            quadRenderer.drawFrame(textureId, matrix, 1, eyeWidth, viewHeight, 0, 0, eyeWidth, viewHeight, isLeft ? leftTexCoords : rightTexCoords);
        }
        if (loadingRenderer != null) {
            loadingRenderer.draw(isLeft);
        }
        target.unbind();
    }
}
