/*
 * Runs VrThread end to end, with ShadowVrThread playing the native core. Each test connects, feeds
 * three NAL units through the core's network side and checks the frames the core receives. It then
 * closes and checks that the decoder and the EGL base are gone. One test uses the render queue
 * with per-eye frames; the other uses direct multiview with FFR.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

import core.ShadowVrThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VrThreadTest {
    /** Lets the main looper and the clock run until done, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is on the wall clock, because idleFor moves the looper's own clock.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Advances the main looper by 10 ms and runs what is due there, then sleeps 5 ms of
            // real time so the other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Connects as the core does and streams three NAL units; gives what the core got. */
    private static ShadowVrThread stream(VrThread vrThread, boolean multiView, boolean ffr, boolean queue) throws Exception {
        EglUtils.initContext();
        ShadowVrThread core = Shadow.extract(vrThread);
        // The head x position the core reports for every frame.
        core.headPose.px = 1;
        vrThread.registerNativeUdpPtr(1);
        // The multiview, FFR and queue flags come from the parameters. The last argument, 3,
        // matches the three distinct queue textures the first test expects.
        vrThread.connect(72, true, 1920, 1080, 45, 45, 45, 45, 45, 45, 45, 45,
                true, multiView, false, ffr, queue, 3);
        for (int i = 1; i <= 3; i++) {
            long timestampUs = 16_000L * i;
            // feedNal gives false until the decoder exists and has a free NAL, so it is retried
            // inside await.
            await(() -> core.feedNal(new byte[]{0, 0, 0, 1, (byte) timestampUs}, timestampUs));
            int frames = i;
            await(() -> core.frames.size() == frames);
            // Each frame index is the timestamp in ns; for the first unit this is 16,000 us x 1000
            // = 16,000,000.
            assertEquals(timestampUs * 1000, core.frames.get(i - 1).frameIndex);
        }
        // The warp overlay follows the head pose the core gave: x moved by -1, less each eye's offset.
        assertEquals(-0.968f, vrThread.warpRenderer.leftView[12], 1e-6);
        // The eyes sit 0.064 apart: -1 + 0.032 on the left and -1 - 0.032 on the right.
        assertEquals(-1.032f, vrThread.warpRenderer.rightView[12], 1e-6);
        return core;
    }

    /** Closes as the core does: the decoder and the EGL base are released on the thread. */
    private static void close(VrThread vrThread, ShadowVrThread core) throws Exception {
        vrThread.close();
        vrThread.quit();
        // quit ends the handler thread. Joining before the asserts lets the release steps on that
        // thread finish first.
        vrThread.handlerThread.join(10_000);
        assertNull(core.decoder);
        assertNull(vrThread.decoderThread);
        assertNull(EglUtils.eglBase);
    }

    @Test
    public void queuedPerEyeFramesReachTheCoreByTheirTimestamp() throws Exception {
        VrThread vrThread = new VrThread();
        ShadowVrThread core = stream(vrThread, false, false, true);

        Set<Integer> textures = new HashSet<>();
        // Collects the left target texture of every frame left in the free pool. The core's frames
        // must each use one of these.
        for (RenderQueue.Frame frame : vrThread.frameQueue.freeFrames) {
            textures.add(frame.state.leftRgbTarget.texture);
        }
        assertEquals(3, textures.size());
        for (StreamRenderTexture frame : core.frames) {
            assertFalse(frame.isMulitView);
            assertTrue(textures.contains(frame.leftTexture));
            assertNotEquals(frame.leftTexture, frame.rightTexture);
        }
        assertTrue(vrThread.frameQueue.recycledFrames.isEmpty());
        close(vrThread, core);
    }

    @Test
    public void directMultiviewFramesWithFfrReachTheCore() throws Exception {
        VrThread vrThread = new VrThread();
        ShadowVrThread core = stream(vrThread, true, true, false);

        assertEquals(0, vrThread.oesTextureId);
        for (StreamRenderTexture frame : core.frames) {
            assertTrue(frame.isMulitView);
            assertNotEquals(0, frame.leftTexture);
        }
        // The multiview texture handed to the core is the compose target's, checked here on the
        // third frame.
        assertEquals(vrThread.renderTargets.composeTarget.texture, core.frames.get(2).leftTexture);
        close(vrThread, core);
    }
}
