/*
 * Decodes the NAL units the native core puts into bufferPool.inUse with MediaCodec, renders every
 * output buffer to the Surface it was given, and hands each NAL back to bufferPool.available. The
 * codec takes video/hevc when the Config asks for H.265, else video/avc; useMediaCode takes the
 * device's decoder for it, otherwise a software-only decoder from MediaCodecList. A decoder that
 * can't be had is logged and the thread ends. onFrameAvailable and clearAvailable pass the news of
 * a rendered frame from the SurfaceTexture's callback to VrThread's render thread.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.render.BufferPool;
import app.render.ThreadBase;

import com.evvirex.cloudlarkxrkit.XrSystem;

import java.nio.ByteBuffer;

public class DecoderThread extends ThreadBase {
    private static final String TAG = "DecoderThread";
    private static final long TIMEOUT_US = 10_000;
    /** The stream's own parameter sets give the real size; these are the format's starting hints. */
    private static final int DEFAULT_WIDTH = 1920;
    private static final int DEFAULT_HEIGHT = 1080;

    public interface Listener {
    }

    public final BufferPool bufferPool = new BufferPool();
    private final Surface surface;
    private final boolean useMediaCode;
    private boolean frameAvailable = false;

    public DecoderThread(Surface surface, Listener listener, boolean useMediaCode) {
        this.surface = surface;
        this.useMediaCode = useMediaCode;
    }

    public void start() {
        thread = new ThreadRunner();
        thread.start();
    }

    @Override
    public void work() {
        String mime = XrSystem.getConfig().useH265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaCodec codec;
        try {
            codec = createCodec(mime);
            codec.configure(MediaFormat.createVideoFormat(mime, DEFAULT_WIDTH, DEFAULT_HEIGHT), surface, null, 0);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "no decoder for " + mime + " (hardware " + useMediaCode + "): " + e.getMessage());
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!isStopped()) {
                NAL nal = bufferPool.inUse.peek();
                if (nal != null) {
                    int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inputIndex);
                        input.clear();
                        input.put(nal.buf, 0, nal.length);
                        codec.queueInputBuffer(inputIndex, 0, nal.length, nal.timestamp, 0);
                        bufferPool.inUse.poll();
                        bufferPool.available.offer(nal);
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    codec.releaseOutputBuffer(outputIndex, true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decoding failed: " + e.getMessage());
        } finally {
            codec.stop();
            codec.release();
        }
    }

    private MediaCodec createCodec(String mime) throws Exception {
        if (useMediaCode) {
            return MediaCodec.createDecoderByType(mime);
        }
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codecInfo.isEncoder() || !codecInfo.isSoftwareOnly()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return MediaCodec.createByCodecName(codecInfo.getName());
                }
            }
        }
        throw new IllegalStateException("no software decoder");
    }

    /** Called on the SurfaceTexture's callback thread when the surface has a new frame. */
    public synchronized void onFrameAvailable() {
        frameAvailable = true;
    }

    /**
     * Latches the waiting frame into the texture and returns its time in ns, or -1 when none is
     * waiting.
     */
    public synchronized long clearAvailable(SurfaceTexture surfaceTexture) {
        if (!frameAvailable) {
            return -1;
        }
        frameAvailable = false;
        surfaceTexture.updateTexImage();
        return surfaceTexture.getTimestamp();
    }
}
