/*
 * Draws one textured quad covering the viewport it is given. The vertex shader takes the MVP in
 * proj_mat and transforms texture coordinates with tex_mat; the fragment shader samples a 2D or
 * an external OES texture and scales its alpha, so an overlay can fade. Each program is built on
 * first use, on the thread that draws. A null texCoords samples the whole texture; the frame size
 * the callers pass is not needed to cover the viewport.
 */
package gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

import java.nio.FloatBuffer;

public class QuadDrawer {
    /**
     * in_pos and in_tc are vec4 but are fed two floats each, so GL fills z = 0 and w = 1, and the
     * translation column of tex_mat applies to (s, t, 0, 1). A vertex shader given to the
     * constructor must keep the names in_pos, in_tc, proj_mat, tex_mat and tc, because draw and
     * the fragment shaders use them by name.
     */
    private static final String DEFAULT_VERTEX_SHADER =
            "varying vec2 tc;\n"
                    + "attribute vec4 in_pos;\n"
                    + "attribute vec4 in_tc;\n"
                    + "uniform mat4 tex_mat;\n"
                    + "uniform mat4 proj_mat;\n"
                    + "void main() {\n"
                    + "  gl_Position = proj_mat * in_pos;\n"
                    + "  tc = (tex_mat * in_tc).xy;\n"
                    + "}\n";

    /**
     * The body declares no sampler, so the 2D and OES variants each prepend their own "tex" and
     * share it. Only alpha is scaled, and draw enables no blending, so the fade shows only if the
     * caller has blending on.
     */
    private static final String FRAGMENT_SHADER_BODY =
            "precision mediump float;\n"
                    + "varying vec2 tc;\n"
                    + "uniform float alpha;\n"
                    + "void main() {\n"
                    + "  vec4 color = texture2D(tex, tc);\n"
                    + "  gl_FragColor = vec4(color.rgb, color.a * alpha);\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER_2D = "uniform sampler2D tex;\n" + FRAGMENT_SHADER_BODY;

    /**
     * The #extension line must come before any other non-preprocessor token, which is why it
     * leads, ahead of the sampler declaration.
     */
    private static final String FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require\n"
            + "uniform samplerExternalOES tex;\n" + FRAGMENT_SHADER_BODY;

    /** Two triangles in a strip over the whole clip space. */
    private static final FloatBuffer FULL_RECTANGLE = EglUtils.createFloatBuffer(new float[]{
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    });

    /** The whole 0..1 texture, in the corner order of FULL_RECTANGLE. */
    private static final FloatBuffer FULL_TEX_COORDS = EglUtils.createFloatBuffer(new float[]{
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    });

    /**
     * Column-major like the matrices GL takes; as proj_mat it passes in_pos straight through as
     * clip coordinates.
     */
    private static final float[] IDENTITY = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1,
    };

    private final String vertexShader;
    /**
     * 0 means not built yet. Program names belong to the GL context that made them, so one drawer
     * must stay with that context or one sharing with it.
     */
    private int program2d = 0;
    private int programOes = 0;

    public QuadDrawer() {
        this(DEFAULT_VERTEX_SHADER);
    }

    public QuadDrawer(String vertexShader) {
        this.vertexShader = vertexShader;
    }

    /**
     * textureId must be a GL_TEXTURE_2D name; an external OES texture needs drawExternal, because
     * the sampler types differ.
     */
    public void drawTexture(int textureId, float[] mvp, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                            int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        if (program2d == 0) {
            program2d = buildProgram(FRAGMENT_SHADER_2D);
        }
        draw(program2d, GLES20.GL_TEXTURE_2D, textureId, mvp, texMatrix, alpha,
                viewportX, viewportY, viewportWidth, viewportHeight, texCoords);
    }

    public void drawExternal(int textureId, float[] mvp, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                             int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        if (programOes == 0) {
            programOes = buildProgram(FRAGMENT_SHADER_OES);
        }
        draw(programOes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, mvp, texMatrix, alpha,
                viewportX, viewportY, viewportWidth, viewportHeight, texCoords);
    }

    /** drawTexture with an identity MVP. */
    public void drawFrame(int textureId, float[] texMatrix, float alpha, int frameWidth, int frameHeight,
                          int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        // With an identity MVP the quad covers the whole viewport, and only texMatrix and
        // texCoords change what is sampled.
        drawTexture(textureId, IDENTITY, texMatrix, alpha, frameWidth, frameHeight,
                viewportX, viewportY, viewportWidth, viewportHeight, texCoords);
    }

    private void draw(int program, int target, int textureId, float[] mvp, float[] texMatrix, float alpha,
                      int viewportX, int viewportY, int viewportWidth, int viewportHeight, FloatBuffer texCoords) {
        // glUniform calls act on the program in use, so glUseProgram has to come first.
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "proj_mat"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "tex_mat"), 1, false, texMatrix, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "alpha"), alpha);
        // Points the sampler at unit 0, the unit activated just below.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);

        int position = GLES20.glGetAttribLocation(program, "in_pos");
        int texCoord = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE);
        GLES20.glEnableVertexAttribArray(texCoord);
        // A caller's texCoords must hold eight floats, s and t for each corner, in the order of
        // FULL_RECTANGLE.
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords != null ? texCoords : FULL_TEX_COORDS);

        // Only the viewport places the quad: 960,0 960x1080, for example, puts it on the right
        // half of a target 1920 or more wide.
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinds the attributes, texture and program, so GL code that runs after a draw starts
        // with none of them bound.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
        EglUtils.checkNoGLES2Error("QuadDrawer.draw");
    }

    private int buildProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            // Link and compile failures throw with GL's info log, so a bad custom vertex shader
            // fails on the first draw, not silently.
            throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        EglUtils.checkNoGLES2Error("QuadDrawer.buildProgram");
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Could not compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
