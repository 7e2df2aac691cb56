/*
 * Stand-in for the device's SurfaceTexture: frames rendered to it queue up, the frame-available
 * listener fires on its handler for each, and updateTexImage latches the oldest waiting frame,
 * whose time in ns getTimestamp gives.
 */
package device;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture extends ShadowSurfaceTexture {
    @RealObject
    private SurfaceTexture surfaceTexture;
    private final Queue<Long> waitingTimestampsNs = new ConcurrentLinkedQueue<>();
    private volatile long timestampNs;

    public void onFrameRendered(long frameTimestampNs) {
        waitingTimestampsNs.add(frameTimestampNs);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        Long latched = waitingTimestampsNs.poll();
        if (latched != null) {
            timestampNs = latched;
        }
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return timestampNs;
    }
}
