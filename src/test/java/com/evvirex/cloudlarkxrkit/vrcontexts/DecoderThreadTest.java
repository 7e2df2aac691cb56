/*
 * Runs DecoderThread against Robolectric's MediaCodec shadow, extended so that rendered output
 * reaches the test's SurfaceTexture with its presentation time. The tests play the core's part by
 * hand. They take a NAL from the pool's available queue, fill it, offer it to inUse, then wait for
 * the decoder to give it back. useH265 is shared static config, so it is set back to false after
 * each test.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.evvirex.cloudlarkxrkit.XrSystem;

import device.ShadowSurfaceMediaCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecoderThreadTest {
    /**
     * This SurfaceTexture backs the Surface that each decoder renders into. Its frame-available
     * listener is set per test.
     */
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(1, false);
    private final Surface surface = new Surface(surfaceTexture);

    @After
    public void backToAvc() {
        XrSystem.getConfig().useH265 = false;
    }

    /** Feeds one NAL unit as the core does and waits until the decoder gives it back. */
    private static void decodeOne(DecoderThread decoder, long timestampUs) throws InterruptedException {
        NAL nal = decoder.bufferPool.available.poll();
        nal.buf[0] = 1;
        nal.length = 1;
        nal.timestamp = timestampUs;
        decoder.bufferPool.inUse.offer(nal);
        // The pool holds 100 NAL units here. The unit is back once inUse is empty and available is
        // full again.
        VrThreadTest.await(() -> decoder.bufferPool.inUse.isEmpty() && decoder.bufferPool.available.size() == 100);
    }

    @Test
    public void nalUnitsComeBackAndTheirFramesReachTheSurface() throws Exception {
        DecoderThread decoder = new DecoderThread(surface, new DecoderThread.Listener() { }, true);
        surfaceTexture.setOnFrameAvailableListener(texture -> decoder.onFrameAvailable(), new Handler(Looper.getMainLooper()));
        // -1 means no frame is waiting yet.
        assertEquals(-1, decoder.clearAvailable(surfaceTexture));
        decoder.start();

        decodeOne(decoder, 33_000);
        // The 33,000 us timestamp comes back through the surface as 33,000,000 ns. The next call
        // finds no new frame and gives -1 again.
        VrThreadTest.await(() -> decoder.clearAvailable(surfaceTexture) == 33_000_000L);
        assertEquals(-1, decoder.clearAvailable(surfaceTexture));

        decoder.stopAndWait();
        assertFalse(decoder.thread.isAlive());
    }

    @Test
    public void softwareDecodingTakesASoftwareDecoderForTheConfiguredCodec() throws Exception {
        // Only an HEVC software decoder is registered. With software decoding, the AVC decoder's
        // thread ends by itself, while the HEVC one decodes a unit.
        ShadowSurfaceMediaCodec.addSoftwareDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC);
        DecoderThread avc = new DecoderThread(surface, new DecoderThread.Listener() { }, false);
        avc.start();
        avc.thread.join(10_000);
        assertFalse(avc.thread.isAlive());

        XrSystem.getConfig().useH265 = true;
        DecoderThread hevc = new DecoderThread(surface, new DecoderThread.Listener() { }, false);
        hevc.start();
        decodeOne(hevc, 1);
        hevc.stopAndWait();
    }
}
