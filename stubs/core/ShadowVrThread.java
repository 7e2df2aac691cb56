/*
 * Stand-in for the native streaming core: a Robolectric shadow of VrThread's native methods.
 * Like the core it keeps the decoder VrThread hands it and feeds NAL units into that decoder's
 * BufferPool (feedNal, the core's network side), takes each queued frame with renderNative and
 * gives it back with releaseTextureNative, keeps each frame handed to it directly, and answers
 * pose requests with headPose. What it got is kept in frames for the example and the tests.
 */
package core;

import com.evvirex.cloudlarkxrkit.vrcontexts.DecoderThread;
import com.evvirex.cloudlarkxrkit.vrcontexts.NAL;
import com.evvirex.cloudlarkxrkit.vrcontexts.StreamRenderTexture;
import com.evvirex.cloudlarkxrkit.vrcontexts.TrackedPose;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VrThread.class)
public class ShadowVrThread {
    @RealObject
    private VrThread vrThread;

    /** The decoder the core was told of, null once it is released. */
    public volatile DecoderThread decoder;

    /** The head pose the core reports for any frame. */
    public final TrackedPose headPose = new TrackedPose();

    /** Every frame the core got, queued or direct, in order. */
    public final List<StreamRenderTexture> frames = new CopyOnWriteArrayList<>();

    /** Puts one NAL unit, with its presentation time in microseconds, into the decoder's pool. */
    public boolean feedNal(byte[] data, long timestampUs) {
        DecoderThread target = decoder;
        NAL nal = target == null ? null : target.bufferPool.available.poll();
        if (nal == null) {
            return false;
        }
        System.arraycopy(data, 0, nal.buf, 0, data.length);
        nal.length = data.length;
        nal.timestamp = timestampUs;
        return target.bufferPool.inUse.offer(nal);
    }

    @Implementation
    protected void nativeOnDecdoerCreate(DecoderThread decoderThread) {
        decoder = decoderThread;
    }

    @Implementation
    protected void nativeOnDecdoerRelease() {
        decoder = null;
    }

    @Implementation
    protected void nativeOnUpdate(long nativeUdpPtr) {
        StreamRenderTexture frame = vrThread.renderNative();
        if (frame != null) {
            frames.add(frame);
            vrThread.releaseTextureNative();
        }
    }

    @Implementation
    protected void nativeOnFrame(long nativeUdpPtr, long timestamp, long textureLeft, long textureRight) {
        StreamRenderTexture frame = new StreamRenderTexture();
        frame.frameIndex = timestamp;
        frame.leftTexture = (int) textureLeft;
        frame.rightTexture = (int) textureRight;
        frames.add(frame);
    }

    @Implementation
    protected void nativeOnMultiviewFrame(long nativeUdpPtr, long timestamp, long outputTexture) {
        StreamRenderTexture frame = new StreamRenderTexture();
        frame.frameIndex = timestamp;
        frame.isMulitView = true;
        frame.leftTexture = (int) outputTexture;
        frames.add(frame);
    }

    @Implementation
    protected void nativeObtainTrackingFrameByFrameIndex(long nativeUdpPtr, long timestamp, TrackedPose trackedPose) {
        trackedPose.px = headPose.px;
        trackedPose.py = headPose.py;
        trackedPose.pz = headPose.pz;
        trackedPose.rx = headPose.rx;
        trackedPose.ry = headPose.ry;
        trackedPose.rz = headPose.rz;
        trackedPose.rw = headPose.rw;
    }
}
