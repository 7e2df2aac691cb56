/*
 * Carries the view size and both eyes' Fov angles into Renderer.setSize; the Fov fields start as
 * zero-angle objects rather than null.
 */
package app.render;

public class RenderInfo {
    public int width = 0;
    public int height = 0;
    public Fov fovLeft = new Fov();
    public Fov fovRight = new Fov();

    @Override
    public String toString() {
        return "RenderInfo{" +
                "width=" + width +
                ", height=" + height +
                ", fovLeft=" + fovLeft +
                ", fovRight=" + fovRight +
                '}';
    }
}
