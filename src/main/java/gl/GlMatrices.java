/*
 * Turns an android.graphics.Matrix, a 3x3 matrix over (x, y, 1), into the column-major 4x4 matrix
 * GL takes, with z left as it is.
 */
package gl;

import android.graphics.Matrix;

public class GlMatrices {
    public static float[] toArray(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], 0, v[Matrix.MPERSP_0],
                v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], 0, v[Matrix.MPERSP_1],
                0, 0, 1, 0,
                v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], 0, v[Matrix.MPERSP_2],
        };
    }
}
