/*
 * Draws a fading logo and footer as textured quads in each eye of a stereo view while content
 * loads. The constructor derives per-eye projection and view matrices from the render info, sets
 * up a texture-coordinate flip, and starts two asynchronous image loads whose callbacks store the
 * bitmaps and notify the listener. initTextures, run with a GL context, turns whichever bitmaps
 * have arrived into textures and model matrices. draw then combines projection, view and model on
 * each call and counts frames, so the content fades in over 100 frames, fades out over the next
 * 100, and stops at 200.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import gl.GlMatrices;
import gl.QuadDrawer;
import gl.TextureUtil;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import app.render.Fov;
import app.render.RenderInfo;

import com.evvirex.cloudlarkxrkit.LarkxrLogBuilder;
import com.evvirex.cloudlarkxrkit.XrSystem;

import java.util.Arrays;

public class LoadingRenderer {
    private static final String TAG = "LoadingRenderer";
    public static int spare = 0;
    public int viewWidth = 960;
    public int viewHeight = 1080;
    public int bgTexture = 0;
    public LoadingListener listener = null;
    public Bitmap logoBitmap= null;
    public int logoTexture =0;
    public Bitmap footerBitmap = null;
    public int footerTexture =0;

    public int logoX=0;
    public int logoY=0;
    public int logoWidth=0;
    public int logoHeight=0;
    public int footerX=0;
    public int footerY=0;
    public int footerWidth=0;
    public int footerHeight=0;

    public int frameCount = 0;

    /**
     * Per-eye projection and view matrices; draw combines them with logoModel or footerModel into
     * the MVP arrays below, which are replaced on every draw.
     */
    public float[] leftProj = new float[16];
    public float[] rightProj = new float[16];
    public float[] leftView = new float[16];
    public float[] rightView = new float[16];
    public float[] leftOffsetInv = new float[16];
    public float[] rightOffsetInv = new float[16];

    public float[] logoModel = new float[16];
    public float[] leftLogoMvp = new float[16];
    public float[] rightLogoMvp = new float[16];
    public float[] footerModel = new float[16];
    public float[] leftFooterMvp = new float[16];
    public float[] rightFooterMvp = new float[16];

    /**
     * Vertex stage only: proj_mat receives the full MVP for a quad and tex_mat receives
     * texTransform, so positions and texture coordinates are both transformed per vertex.
     */
    public final QuadDrawer shaderProgram =
            new QuadDrawer(
                    "varying vec2 tc;\n"
                            + "attribute vec4 in_pos;\n"
                            + "attribute vec4 in_tc;\n"
                            + "uniform mat4 tex_mat;\n"
                            + "uniform mat4 proj_mat;\n"
                            + "void main() {\n"
                            + "  gl_Position = proj_mat * in_pos;\n"
                            + "  tc = (tex_mat * in_tc).xy;\n"
                            + "}\n");
    public final float[] texTransform;
    public LoadingRenderer(boolean isFlip,
            RenderInfo renderInfo, LoadingListener loadingListener) {
        int width = renderInfo.width;
        int height = renderInfo.height;
        Fov leftFov = renderInfo.fovLeft;
        Fov rightFov = renderInfo.fovRight;
        // Each eye gets half the render width, e.g. 1920x1080 yields 960x1080 per eye.
        this.viewWidth = width / 2;
        this.viewHeight = height;

        leftProj = buildProjection(leftFov);
        rightProj = buildProjection(rightFov);

        float[] leftEyeOffset = new float[16];
        Matrix.setIdentityM(leftEyeOffset, 0);
        Matrix.translateM(leftEyeOffset, 0, -0.032f, 0.0f, 0.0f);
        float[] rightEyeOffset = new float[16];
        Matrix.setIdentityM(rightEyeOffset, 0);
        Matrix.translateM(rightEyeOffset, 0, 0.032f, 0.0f, 0.0f);

        // Each inverse undoes its own eye's offset of 0.032 along x, to the left for the left eye
        // and to the right for the right eye; updatePose multiplies it in
        // front of the head matrix, so these must be set before the updatePose call below.
        Matrix.setIdentityM(leftOffsetInv, 0);
        Matrix.invertM(leftOffsetInv, 0, leftEyeOffset, 0);
        Matrix.setIdentityM(rightOffsetInv, 0);
        Matrix.invertM(rightOffsetInv, 0, rightEyeOffset, 0);

        TrackedPose pose = new TrackedPose();
        // Called once here so leftView and rightView hold a matrix before any draw, even if no
        // later pose update arrives.
        updatePose(pose);
        Log.d(TAG, "loading render fov " + renderInfo);
        // 需要时上下翻转纹理坐标
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.reset();
        // The pre-ops apply to a point last-to-first: shift by -0.5, mirror v, shift back, so v
        // maps to 1 - v (0.25 becomes 0.75) and u is unchanged; without the flag texTransform is
        // the identity.
        if (isFlip) {
            matrix.preTranslate(0.5f, 0.5f);
            matrix.preScale(1.0f, -1.0f);
            matrix.preTranslate(-0.5f, -0.5f);
        }
        texTransform = GlMatrices.toArray(matrix);

        listener = loadingListener;
        ServerImageLoader serverImageLoader = new ServerImageLoader(ServerImageLoader.startLogoPath);
        // Each success only stores the bitmap and notifies the listener; the GL texture is created
        // later by initTextures. On error nothing is stored, so that texture stays 0 and draw
        // skips it.
        serverImageLoader.load(new ServerImageLoader.LoadCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                logoBitmap = bitmap;
                listener.onLoaded();
            }
            @Override
            public void onError(String message) {
                Log.w(TAG, "get logo failed. " + message);
            }
        });

        ServerImageLoader footerImageLoader = new ServerImageLoader(ServerImageLoader.footerPath);
        footerImageLoader.load(new ServerImageLoader.LoadCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                footerBitmap = bitmap;
                listener.onLoaded();
            }
            @Override
            public void onError(String message) {
                Log.w(TAG, "get footer failed" + message);
            }
        });
    }

    /**
     * Sets depth test, culling and alpha blending, then uploads each available bitmap once; the
     * texture == 0 checks make repeated calls cheap, so calling again after onLoaded picks up a
     * bitmap that arrived later.
     */
    public void initTextures(){
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // 有背景图片时创建背景纹理
        if (XrSystem.getBgBitmap() != null && bgTexture == 0){
            Log.d(TAG, "init bg bit map");
            bgTexture = TextureUtil.createTexture(XrSystem.getBgBitmap(), GLES20.GL_TEXTURE_2D);
        }

        if (logoBitmap != null && logoTexture == 0){
            Log.d(TAG, LarkxrLogBuilder.create("ini logo bitmap ").append(logoBitmap.getWidth()).append(" ").append(logoBitmap.getHeight()).toString());
            logoWidth = logoBitmap.getWidth();
            logoHeight = logoBitmap.getHeight();
            // Pixel position centering the logo in one eye, e.g. a 960x1080 view with a 400x200
            // logo gives (280, 440); draw places the quad with logoModel instead.
            logoX = (viewWidth / 2) - logoWidth / 2;
            logoY = (viewHeight / 2) - logoHeight / 2;
            logoTexture = TextureUtil.createTexture(logoBitmap, GLES20.GL_TEXTURE_2D);
            Log.d(TAG,
                    LarkxrLogBuilder.create("ini logo texture finished ").append(logoTexture).append(" ").append(logoWidth).append(" ").append(logoHeight)
                            .append(" ").append(logoX).append(" ").append(logoY).toString());

            // The configured scale is used only inside the open range (0.1, 2.0); anything else,
            // including 0, falls back to 0.4.
            float logoScale = 0.4f;
            if (XrSystem.getLoadingCenterScale() > 0.1f && XrSystem.getLoadingCenterScale() < 2.0f){
                logoScale = XrSystem.getLoadingCenterScale();
            }
            // Multiplying x by the aspect ratio keeps the bitmap's proportions: a 400x200 logo at
            // scale 0.4 becomes a 0.8 by 0.4 quad.
            float logoScaleX = ((float) logoWidth /logoHeight) * logoScale;
            float logoScaleY = 1.0f * logoScale;

            Matrix.setIdentityM(logoModel, 0);
            // At z = -6 the quad lies between the projection's near plane 1 and far plane 10, so
            // it is not clipped away.
            Matrix.translateM(logoModel, 0, 0.0f, -1.5f, -6.0f);
            Matrix.scaleM(logoModel, 0, logoScaleX, logoScaleY, 1.0f);
            Log.v(TAG, "transform matrix " + Arrays.toString(logoModel));
        }
        if (footerBitmap != null && footerTexture == 0){
            Log.d(TAG, LarkxrLogBuilder.create("init footer bitmap w ").append(footerBitmap.getWidth()).append(" h ").append(footerBitmap.getHeight()).toString());
            footerWidth = footerBitmap.getWidth();
            footerHeight = footerBitmap.getHeight();
            // Example for a 960x1080 view and a 300-pixel-wide footer: x = 960 - 300 - 220 = 440,
            // y = 540 + 170 = 710.
            footerX = viewWidth - footerWidth - 220;
            footerY= viewHeight / 2 + 170;
            footerTexture = TextureUtil.createTexture(footerBitmap, GLES20.GL_TEXTURE_2D);

            float footerScale = 1.0f;
            // Same fallback rule as the logo, but with range (0.45, 2.0) and default 1.0.
            if (XrSystem.getLoadingFooterScale() > 0.45f && XrSystem.getLoadingFooterScale() < 2.0f){
                footerScale = XrSystem.getLoadingFooterScale();
            }
            // Base height 0.12 times the scale, with width scaled by the aspect ratio: a 300x100
            // footer at scale 1 gives 0.36 by 0.12.
            float footerScaleX  = 0.12f *  ((float) footerWidth /footerHeight) * footerScale;
            float footerScaleY  =  0.12f * footerScale;

            Matrix.setIdentityM(footerModel, 0);
            Matrix.translateM(footerModel, 0, 1.5f, -0.3f, -6.0f);
            Matrix.scaleM(footerModel, 0, footerScaleX, footerScaleY, 1.0f);
            Log.v(TAG, "transform matrix " + Arrays.toString(footerModel));
            Log.d(TAG, "init footer texture finised " + footerTexture + " " + footerWidth + " "  + footerHeight + " " + footerX + " " + footerY +" " + footerTexture);
        }
    }

    /**
     * Builds the head matrix as a rotation from the quaternion (ry negated, entries written
     * column-major as Android's Matrix expects) times a translation by (-px, py, -pz), so the
     * translation applies first. Both eye views are rebuilt from it and take effect on the next
     * draw.
     */
    public void updatePose(TrackedPose pose) {
        float[] tempMatrix = new float[16];
        float[] poseMatrix = new float[16];
        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.translateM(tempMatrix, 0, -pose.px, pose.py, -pose.pz);

        float qx = pose.rx, qy = -pose.ry, qz = pose.rz, qw = pose.rw;
        Matrix.setIdentityM(poseMatrix, 0);
        poseMatrix[0] = 1 - 2 * qy * qy - 2 * qz * qz;
        poseMatrix[1] = 2 * qx * qy + 2 * qw * qz;
        poseMatrix[2] = 2 * qx * qz - 2 * qw * qy;
        poseMatrix[4] = 2 * qx * qy - 2 * qw * qz;
        poseMatrix[5] = 1 - 2 * qx * qx - 2 * qz * qz;
        poseMatrix[6] = 2 * qy * qz + 2 * qw * qx;
        poseMatrix[8] = 2 * qx * qz + 2 * qw * qy;
        poseMatrix[9] = 2 * qy * qz - 2 * qw * qx;
        poseMatrix[10] = 1 - 2 * qx * qx - 2 * qy * qy;

        float[] headMatrix = new float[16];
        Matrix.multiplyMM(headMatrix, 0, poseMatrix, 0, tempMatrix, 0);

        Matrix.multiplyMM(leftView, 0, leftOffsetInv, 0, headMatrix, 0);
        Matrix.multiplyMM(rightView, 0, rightOffsetInv, 0, headMatrix, 0);
    }
    /**
     * Ramps linearly from 0 at frame 0 to 1 at frame 100, then back to 0 at frame 200; e.g.
     * frameCount 150 gives 1 - 50/100 = 0.5.
     */
    public float getFadeAlpha(){
        float alp = 1.0f;
        if (frameCount > 100) {
            alp = 1.0f - ((frameCount - 100) / 100.0f);
        } else {
            alp = frameCount / 100.0f;
        }
        return alp;
    }

    /**
     * Returns false once 200 frames have been counted, telling the caller the loading content is
     * finished; true means this eye was drawn.
     */
    public boolean draw(boolean left) {
        if (frameCount >= 200) {
            return false;
        }
        // MVPs are recomputed every call because updatePose may have replaced the view matrices
        // since the last frame.
        leftLogoMvp = combineMvp(leftProj, leftView, logoModel);
        rightLogoMvp = combineMvp(rightProj, rightView, logoModel);

        leftFooterMvp = combineMvp(leftProj, leftView, footerModel);
        rightFooterMvp = combineMvp(rightProj, rightView, footerModel);

        // A texture still 0 (bitmap not loaded, load failed, or initTextures not yet run) is
        // simply not drawn.
        if (logoTexture != 0) {
            shaderProgram.drawTexture(
                    logoTexture,
                    left ? leftLogoMvp : rightLogoMvp,
                    texTransform,
                    getFadeAlpha(),
                    viewWidth,
                    viewHeight,
                    0, 0, viewWidth, viewHeight, null);
        }
        if (footerTexture != 0) {
            shaderProgram.drawTexture(
                    footerTexture,
                    left ? leftFooterMvp : rightFooterMvp,
                    texTransform,
                    getFadeAlpha(),
                    viewWidth,
                    viewHeight,
                    0, 0, viewWidth, viewHeight, null);
        }
        // Only the left-eye call advances the counter, so one stereo frame counts once.
        if (left) {
            frameCount++;
        }
        return true;
    }

    /**
     * Fov angles are taken as positive half-angles in degrees; left and bottom are negated to give
     * the frustum's negative extents at near distance 1. Example: fov.left 45 gives tan 1, so the
     * left plane sits at x = -1 on the near plane, with far at 10.
     */
    public final float[] buildProjection(Fov fov) {
        // 把角度转成弧度，换 tan 值
        float left  = (float) Math.tan(Math.toRadians(fov.left));
        float right = (float) Math.tan(Math.toRadians(fov.right));
        float top    = (float) Math.tan(Math.toRadians(fov.top));
        float bottom  = (float) Math.tan(Math.toRadians(fov.bottom));

        float[] proj = new float[16];
        Matrix.frustumM(
                proj,
                0,
                -left,
                right,
                -bottom,
                top,
                1.0f,
                10.0f
        );

        Log.v(TAG, "project matrix " + left + " " + right + " " + bottom + " " + top);
        Log.v(TAG, "project matrix " + Arrays.toString(proj));
        return proj;
    }



    /**
     * Returns projection * view * model in new arrays, so the result never shares storage with the
     * inputs.
     */
    public final float[] combineMvp(float[] projection, float[] view, float[] model) {
        float[] modelView = new float[16];
        Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0);
        return mvp;
    }
    /**
     * Fired once for each image that loads successfully, so up to twice per renderer.
     */
    public interface LoadingListener{
        void onLoaded();
    }
}
