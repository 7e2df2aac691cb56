/*
 * Holds one eye's left, right, top and bottom field-of-view angles in degrees, which
 * Renderer.buildProjection turns into frustum edges through tan.
 */
package app.render;

public class Fov {
    public float left = 0;
    public float right = 0;
    public float top = 0;
    public float bottom = 0;

    @Override
    public String toString() {
        return "FovAgl{" +
                "left=" + left +
                ", right=" + right +
                ", top=" + top +
                ", bottom=" + bottom +
                '}';
    }
}
