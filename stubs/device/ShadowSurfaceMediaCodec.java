/*
 * Stand-in for the device's decoder output path: extends Robolectric's MediaCodec shadow so that
 * an output buffer released with render=true reaches the SurfaceTexture behind the Surface the
 * codec was configured with, carrying that buffer's presentation time.
 */
package device;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
    private volatile Surface surface;
    private final Map<Integer, Long> presentationTimesUs = new ConcurrentHashMap<>();

    public static void addSoftwareDecoder(String mime) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("software." + mime)
                .setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            presentationTimesUs.put(index, info.presentationTimeUs);
        }
        return index;
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        Long timeUs = presentationTimesUs.remove(index);
        super.releaseOutputBuffer(index, render);
        // A released buffer reaches the SurfaceTexture only when native_configure recorded the
        // Surface, which this stub does on SDK 27 or later; below that, nothing is rendered,
        // whereas the real MediaCodec renders to its configured Surface on any SDK.
        if (render && timeUs != null && surface != null) {
            ShadowSurface shadowSurface = Shadow.extract(surface);
            ShadowFrameSurfaceTexture texture = Shadow.extract(shadowSurface.getSurfaceTexture());
            texture.onFrameRendered(timeUs * 1000);
        }
    }
}
