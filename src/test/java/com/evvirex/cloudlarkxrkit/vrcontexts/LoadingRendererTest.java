/*
 * Drives LoadingRenderer against images served on loopback by ImageServerRule. An overlay is built
 * and waited on until its callback has run twice, and only then are its textures made. One test
 * checks texture names, model scales and a 200-frame fade. The other checks which configured logo
 * and footer scales are kept. The scales are static XrSystem settings, set to 0 after each test.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.render.RenderInfo;

import com.evvirex.cloudlarkxrkit.XrSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadingRendererTest {
    @Rule
    public ImageServerRule images = new ImageServerRule();

    @After
    public void resetScales() {
        XrSystem.setLoadingCenterScale(0);
        XrSystem.setLoadingFooterScale(0);
    }

    /**
     * A 1920x1080 stream with 45 on every side of both eyes' fields of view.
     */
    public static RenderInfo renderInfo() {
        RenderInfo info = new RenderInfo();
        info.width = 1920;
        info.height = 1080;
        info.fovLeft.left = info.fovLeft.right = info.fovLeft.top = info.fovLeft.bottom = 45;
        info.fovRight.left = info.fovRight.right = info.fovRight.top = info.fovRight.bottom = 45;
        return info;
    }

    static LoadingRenderer loadedOverlay() throws InterruptedException {
        // The await returns only after the callback has run twice, and fails the test after ten
        // seconds.
        CountDownLatch loaded = new CountDownLatch(2);
        LoadingRenderer overlay = new LoadingRenderer(false, renderInfo(), loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        overlay.initTextures();
        return overlay;
    }

    @Test
    public void serverImagesBecomeTexturesThatFadeInAndOut() throws Exception {
        LoadingRenderer overlay = loadedOverlay();
        assertNotEquals(0, overlay.logoTexture);
        assertNotEquals(0, overlay.footerTexture);
        // 200x100 logo at the default scale 0.4, 300x20 footer at 0.12 x the default 1.0.
        assertEquals(0.8f, overlay.logoModel[0], 1e-6);
        assertEquals(0.4f, overlay.logoModel[5], 1e-6);
        // The width follows each image's aspect ratio. For the footer this is 300/20 x 0.12 = 1.8;
        // for the logo it is 200/100 x 0.4 = 0.8.
        assertEquals(1.8f, overlay.footerModel[0], 1e-6);
        assertEquals(0.12f, overlay.footerModel[5], 1e-6);

        assertEquals(0f, overlay.getFadeAlpha(), 0);
        // Each frame draws both eyes. The alpha reaches 0.5 after 50 frames, 1 after 100, and 0.5
        // again after 150.
        for (int frame = 0; frame < 200; frame++) {
            assertTrue(overlay.draw(false));
            assertTrue(overlay.draw(true));
            if (frame == 49 || frame == 149) {
                assertEquals(0.5f, overlay.getFadeAlpha(), 1e-6);
            } else if (frame == 99) {
                assertEquals(1f, overlay.getFadeAlpha(), 1e-6);
            }
        }
        assertEquals(200, overlay.frameCount);
        // After 200 frames, draw returns false and frameCount no longer grows.
        assertFalse(overlay.draw(true));
        assertEquals(200, overlay.frameCount);
    }

    @Test
    public void configuredScalesAreUsedOnlyInsideTheirRange() throws Exception {
        XrSystem.setLoadingCenterScale(1.0f);
        XrSystem.setLoadingFooterScale(2.0f);
        LoadingRenderer overlay = loadedOverlay();
        // A centre scale of 1.0 is kept, giving 200/100 x 1.0 = 2.0. A footer scale of 2.0 is not
        // kept, and the footer stays at 0.12 x 1.0.
        assertEquals(2.0f, overlay.logoModel[0], 1e-6);
        assertEquals(0.12f, overlay.footerModel[5], 1e-6);

        XrSystem.setLoadingCenterScale(0.1f);
        XrSystem.setLoadingFooterScale(0.5f);
        overlay = loadedOverlay();
        // A centre scale of 0.1 is not kept, so the logo height falls back to 0.4. A footer scale
        // of 0.5 is kept, giving 0.12 x 0.5 = 0.06.
        assertEquals(0.4f, overlay.logoModel[5], 1e-6);
        assertEquals(0.06f, overlay.footerModel[5], 1e-6);
    }
}
