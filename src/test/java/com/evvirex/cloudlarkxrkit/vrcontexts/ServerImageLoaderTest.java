/*
 * Loads images from ImageServerRule's loopback server through ServerImageLoader. The callback is
 * turned into one value: the bitmap, or the message prefixed with "error: ". Checks the logo's
 * size, a 404 for a missing path, and a failure once the server is closed.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerImageLoaderTest {
    @Rule
    public ImageServerRule images = new ImageServerRule();

    /** Loads the path and gives the bitmap, or the error message. */
    static Object load(String path) throws Exception {
        // Either callback completes the future. get waits at most ten seconds, then throws.
        CompletableFuture<Object> result = new CompletableFuture<>();
        new ServerImageLoader(path).load(new ServerImageLoader.LoadCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                result.complete(bitmap);
            }

            @Override
            public void onError(String msg) {
                result.complete("error: " + msg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void anImageOnTheServerArrivesAsABitmap() throws Exception {
        Bitmap logo = (Bitmap) load(ServerImageLoader.startLogoPath);
        assertEquals(200, logo.getWidth());
        assertEquals(100, logo.getHeight());
    }

    @Test
    public void failuresGoToOnError() throws Exception {
        // A missing file gives "Request Failed." followed by the HTTP status 404.
        assertEquals("error: Request Failed.404", load("/images/missing.png"));
        images.server.close();
        assertTrue(((String) load(ServerImageLoader.startLogoPath)).startsWith("error: "));
    }
}
