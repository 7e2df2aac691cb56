/*
 * The library as its callers run it, under Robolectric: the app saves its settings and shares its
 * EGL context, the native streaming core (the stand-in in stubs/core) creates a VrThread, connects,
 * feeds NAL units and takes the finished frames. Queue mode with per-eye targets by default;
 * -Dexample.direct, -Dexample.multiView, -Dexample.ffr and -Dexample.software=true run the others.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.XrSystem;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.LoadingRenderer;
import com.evvirex.cloudlarkxrkit.vrcontexts.StreamRenderTexture;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import core.ShadowVrThread;

import device.ShadowSurfaceMediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import server.ImageServer;

import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StreamExample {
    @Test
    public void run() throws Exception {
        boolean direct = Boolean.getBoolean("example.direct");
        boolean multiView = Boolean.getBoolean("example.multiView");
        boolean ffr = Boolean.getBoolean("example.ffr");
        boolean software = Boolean.getBoolean("example.software");
        if (software) {
            ShadowSurfaceMediaCodec.addSoftwareDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        try (ImageServer server = new ImageServer(Paths.get("stubs/server"))) {
            // The app: settings pointing at the image server, then the library's init.
            Context context = RuntimeEnvironment.getApplication();
            Config config = new Config();
            config.serverIp = "127.0.0.1";
            config.serverPort = server.port();
            Config.saveToCache(context, config);
            XrSystem.init(context);
            EglUtils.initContext();

            // The native core: a VrThread, its pointer, and the stream's parameters.
            VrThread vrThread = new VrThread();
            ShadowVrThread core = Shadow.extract(vrThread);
            vrThread.registerNativeUdpPtr(1);
            vrThread.connect(72, !software, 1920, 1080, 45, 45, 45, 45, 45, 45, 45, 45,
                    true, multiView, false, ffr, !direct, 3);
            System.out.println("mode: " + (direct ? "direct" : "queue") + (multiView ? ", multiview" : "")
                    + (ffr ? ", FFR" : "") + (software ? ", software decoder" : ", hardware decoder"));
            LoadingRenderer overlay = null;
            while (overlay == null || overlay.logoTexture == 0 || overlay.footerTexture == 0) {
                Thread.sleep(5);
                overlay = vrThread.warpRenderer;
            }

            for (int i = 0; i < 5; i++) {
                while (!core.feedNal(new byte[]{0, 0, 0, 1, 0x65, (byte) i}, 16_000L * (i + 1))) {
                    Thread.sleep(5);
                }
                while (core.frames.size() <= i) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    Thread.sleep(5);
                }
                StreamRenderTexture frame = core.frames.get(i);
                System.out.println("frame " + frame.frameIndex + " multiview " + frame.isMulitView
                        + " textures " + frame.leftTexture + "/" + frame.rightTexture
                        + " framebuffers " + frame.leftFrameBuffer + "/" + frame.rightFrameBuffer);
            }
            System.out.println("overlay logo texture " + overlay.logoTexture + ", footer texture "
                    + overlay.footerTexture + ", frames " + overlay.frameCount);

            vrThread.close();
            vrThread.quit();
            vrThread.handlerThread.join();
            System.out.println("closed, decoder released: " + (core.decoder == null));
        }
    }
}
