/*
 * Runs a dedicated handler thread that owns the EGL context and turns decoded video frames into
 * per-eye or multiview render targets for native code. connect posts startStream to that thread,
 * which creates an external OES texture (plain or through NativeFFR), wraps it in a SurfaceTexture
 * and Surface for a DecoderThread, and sizes either a frame pool or a single Renderer. Each
 * frame-available callback arrives on the main looper and posts renderFrame back to the handler
 * thread, which paces, draws, then either enqueues the result or hands textures straight to native
 * code. renderNative and releaseTextureNative let other threads borrow queued frames, while close
 * then quit tear everything down on the same thread.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import app.render.RenderInfo;
import app.render.Renderer;

import com.evvirex.cloudlarkxrkit.eglutils.EglBase14;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.NativeFFR;
import com.evvirex.cloudlarkxrkit.render.NativeTexture;

import java.util.concurrent.TimeUnit;

/**
 * Decoder端的vr渲染上下文，负责渲染帧解码渲染输出结果
 */
public final class VrThread {
    private static final String TAG = "LarkXRThread";

    /**
     * All GL work and all rendering happen on this one thread's looper, so anything touching
     * textures or the EGL context must be posted through handler.
     */
    public HandlerThread handlerThread;
    public Handler handler;
    public DecoderThread decoderThread;
    public int frameRate = 72;

    /**
     * Time of the last completed render, compared against the frame period in renderFrame; it
     * starts at 0, so the first frame is never delayed.
     */
    public long lastRenderNanos = 0;
    /**
     * Texture name used only when the stream does not use NativeFFR; 0 means none is allocated,
     * which releaseResources checks before deleting it.
     */
    public int oesTextureId = 0;
    public Surface surface;
    /**
     * Zero means no native receiver is registered; the frame listener then only logs, and
     * renderFrame returns without consuming a decoder frame.
     */
    public long nativeUdpPtr = 0;

    public SurfaceTexture surfaceTexture;
    public Renderer renderTargets = null;

    public NativeTexture oesTexture = null;
    public NativeFFR ffr = null;
    public boolean multiView = true;
    public boolean foveated = false;

    public boolean useFrameQueue = true;

    /**
     * Frames move from pendingFrames to recycledFrames in renderNative, and from recycledFrames to
     * freeFrames in releaseTextureNative; these lists are guarded by locking this object wherever
     * another thread may touch them.
     */
    public final RenderQueue frameQueue = new RenderQueue();

    public LoadingRenderer warpRenderer = null;

    public VrThread() {
        this.init();
    }

    /**
     * renderTick and renderTickDelayed are separate Runnable objects so removeCallbacks can cancel
     * the immediate tick and the 50 ms fallback tick independently.
     */
    public Runnable renderTick = () -> this.renderFrame();

    public Runnable renderTickDelayed = () -> this.renderFrame();

    public final DecoderThread.Listener decoderListener = new DecoderThread.Listener() {

    };


    /**
     * Called from the constructor, so the handler exists before connect or close can post to it.
     */
    public void init() {
        FrameTracking.enabled = false;
        Log.d(TAG, "init vr thread");


        handlerThread = new HandlerThread("larkvrThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * 注册底层native监听
     */
    public void registerNativeUdpPtr(long ptr) {
        Log.d(TAG, "regist native ptr");
        // The stored pointer is passed to every native call made from renderFrame.
        nativeUdpPtr = ptr;
    }

    /**
     * 取消注册底层native监听
     */
    public void unregisterNativeUdpPtr() {
        Log.d(TAG, "unregist native ptr");
        nativeUdpPtr = 0;
    }

    public static void destroyVrapiState() {
        Log.i(TAG, "Destroying vrapi state.");
    }

    /**
     * 清理所有资源
     */
    private void releaseResources() {
        // Teardown order: native code is notified and the decoder stopped first, then the
        // SurfaceTexture and Surface are released, then textures and render targets, and the EGL
        // base last, after every texture release. Any exception skips the remaining steps and is
        // only logged.
        try {
            if (decoderThread != null) {
                Log.i(TAG, "LarkvrThread. close: Stopping DecoderThread.");
                nativeOnDecdoerRelease();
                decoderThread.stopAndWait();
                decoderThread = null;
                Log.i(TAG, "LarkvrThread. close: DecoderThread. stoped");
            }
            if (surfaceTexture != null) {
                surfaceTexture.updateTexImage();
                surfaceTexture.release();
                surfaceTexture = null;
                Log.i(TAG, "LarkvrThread. close: mSurfaceTexture. released");

            }
            if (surface != null) {
                surface.release();
                surface = null;
                Log.i(TAG, "LarkvrThread. close: mSurface. released");

            }
            if (oesTexture != null) {
                oesTexture.release();
                oesTexture = null;
                Log.i(TAG, "LarkvrThread. close: mOESTextureId. released");
            }
            if (ffr != null) {
                ffr.release();
                ffr = null;
            }
            if (renderTargets != null) {
                renderTargets.leftRgbTarget.release();
                renderTargets.rightRgbTarget.release();
                renderTargets.composeTarget.release();
                renderTargets = null;
            }
            // The warp renderer object is kept and only its textures and frame count are reset, so
            // a later startStream with useWarp reuses it through initTextures.
            if (warpRenderer != null) {
                if (warpRenderer.bgTexture != 0) {
                    EglUtils.releseTexture(warpRenderer.bgTexture);
                    warpRenderer.bgTexture = 0;
                }
                if (warpRenderer.logoTexture != 0) {
                    EglUtils.releseTexture(warpRenderer.logoTexture);
                    warpRenderer.logoTexture = 0;
                }
                if (warpRenderer.footerTexture != 0) {
                    EglUtils.releseTexture(warpRenderer.footerTexture);
                    warpRenderer.footerTexture = 0;
                }
                warpRenderer.frameCount = 0;
            }

            // Each pooled frame has its render targets released and its timestamp reset to -1; the
            // Frame objects stay in freeFrames until startStream clears the list.
            synchronized (frameQueue) {
                frameQueue.recycleFrames();
                for (RenderQueue.Frame frame: frameQueue.freeFrames) {
                    frame.timestamp = -1;
                    Renderer state = frame.state;
                    state.leftRgbTarget.release();
                    state.rightRgbTarget.release();
                    state.composeTarget.release();
                }
            }

            // The OES texture delete and the EGL release are skipped when no context was ever
            // initialised.
            if (EglUtils.isContextInited()) {

                if (oesTextureId != 0) {
                    EglUtils.releseTexture(oesTextureId);
                    Log.i(TAG, "release oes texture" + oesTextureId);

                    oesTextureId = 0;
                }

                EglUtils.releaseEglBase();
            }

            Log.i(TAG, "release vr thread finished");
        } catch (Exception e) {
            Log.w(TAG, "release vr thread failed. " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 当接收到开始传输指令时
     * @param frameRate 帧率
     * @param useMediaCode 是否使用硬解码
     * @param width 目标渲染宽度
     * @param height 目标渲染高度
     * @param leftFovLeft 左眼fov
     * @param leftFovRight 左眼fov
     * @param leftFovTop 左眼fov
     * @param leftFovBottom 左眼fov
     * @param rightFovLeft 右眼fov
     * @param rightFovRight 右眼fov
     * @param rightFovTop 右眼fov
     * @param rightFovBottom 右眼fov
     * @param useWarp 是否使用插值
     * @param useMultiView 是否使用MultiView
     * @param useFFR 是否开启FFR
     * @param useMediaCodeFFR 是否开启硬解码FFR
     */
    public void connect(int frameRate, boolean useMediaCode, int width, int height, float leftFovLeft, float leftFovRight, float leftFovTop, float leftFovBottom, float rightFovLeft, float rightFovRight, float rightFovTop, float rightFovBottom, boolean useWarp, boolean useMultiView, boolean useFFR, boolean useMediaCodeFFR, boolean useFrameQueue, int frameQueueSize) {
        // All arguments are forwarded unchanged to startStream on the handler thread, so the EGL
        // context is made current, and GL objects are created, on the thread that later renders.
        handler.post(() -> {
            this.startStream(width, height, useWarp, useFFR, useMultiView, useFrameQueue, useMediaCodeFFR, leftFovLeft, leftFovRight, leftFovTop, leftFovBottom, rightFovLeft, rightFovRight, rightFovTop, rightFovBottom, frameQueueSize, useMediaCode, frameRate);
        });
    }

    /**
     * 开启流
     */
    private void startStream(int width, int height, boolean useWarp, boolean useFFR, boolean useMultiView, boolean useFrameQueue, boolean useMediaCodeFFR, float leftFovLeft, float leftFovRight, float leftFovTop, float leftFovBottom, float rightFovLeft, float rightFovRight, float rightFovTop, float rightFovBottom, int frameQueueSize, boolean useMediaCode, int frameRate) {
        foveated = useFFR;
        multiView = useMultiView;
        this.useFrameQueue = useFrameQueue;
        Log.i(TAG, "LarkvrThread started." + useMediaCodeFFR);

        try {
            // 在当前线程绑定egl上下文
            EglUtils.getEglBase().makeCurrent();
            // With useMediaCodeFFR the decoder target is the NativeFFR-managed OES texture and
            // renderFrame later reads ffr.texture(); otherwise a plain external OES texture is
            // generated and kept in oesTextureId.
            if (useMediaCodeFFR) {
                oesTexture = new NativeTexture();
                oesTexture.init(true);
                surfaceTexture = new SurfaceTexture(oesTexture.texture(), false);
                ffr = new NativeFFR();
                ffr.init(oesTexture);
                ffr.initDataNative();
                Log.d(TAG, "init oes texture " + oesTexture.texture());
            } else {
                oesTextureId = EglUtils.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                surfaceTexture = new SurfaceTexture(oesTextureId, false);
                Log.d(TAG, "init oes texture " + oesTextureId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init egl and gen texture failed." + e.getMessage());
            // Without a texture there is no surface to decode into, so the stream does not start.
            return;
        }

        // Both eye FOVs go into one RenderInfo shared by the warp renderer and every render
        // target.
        RenderInfo renderInfo = new RenderInfo();
        renderInfo.width = width;
        renderInfo.height = height;
        renderInfo.fovLeft.left = leftFovLeft;
        renderInfo.fovLeft.right = leftFovRight;
        renderInfo.fovLeft.top = leftFovTop;
        renderInfo.fovLeft.bottom = leftFovBottom;

        renderInfo.fovRight.left = rightFovLeft;
        renderInfo.fovRight.right = rightFovRight;
        renderInfo.fovRight.top = rightFovTop;
        renderInfo.fovRight.bottom = rightFovBottom;


        // An existing warp renderer only reloads its textures; a new one gets a callback that
        // posts initTextures to the handler thread, so texture creation happens where the context
        // is current.
        if (useWarp) {
            if (warpRenderer != null) {
                warpRenderer.initTextures();
            } else {
                warpRenderer = new LoadingRenderer(useFFR, renderInfo, () -> handler.post(() -> {
                    if (warpRenderer != null) {
                        warpRenderer.initTextures();
                    }
                }));

            }

        } else {
            warpRenderer = null;
        }
        // The pool is rebuilt to exactly frameQueueSize frames, each sized for this stream; for
        // example a size of 3 adds three new frames after the clear, while 0 leaves the pool empty
        // and renderFrame then retries every 5 ms without rendering.
        if (this.useFrameQueue) {
            synchronized (frameQueue) {
                frameQueue.recycleFrames();
                frameQueue.freeFrames.clear();
                frameQueue.poolSize = frameQueueSize;
                if (frameQueueSize > frameQueue.freeFrames.size()) {
                    for (int i = frameQueue.freeFrames.size(); i < frameQueue.poolSize; i++) {
                        frameQueue.freeFrames.add(new RenderQueue.Frame());
                    }
                }
                for (RenderQueue.Frame frame: frameQueue.freeFrames) {
                    frame.timestamp = -1;
                    frame.state.setSize(width, height, renderInfo);
                }
            }

        } else {
            // Without the queue, one Renderer is reused for every frame and its textures go to
            // native code directly.
            this.renderTargets = new Renderer();
            this.renderTargets.setSize(width, height, renderInfo);
        }


        // 利用surfaceTexture包装纹理，设定surfacetexture图像可用回调
        surfaceTexture.setOnFrameAvailableListener(texture -> {
            // Runs on the main looper; both pending ticks are removed before renderTick is posted,
            // so at most one immediate render is queued per available frame.
            if (decoderThread != null && nativeUdpPtr != 0) {
                decoderThread.onFrameAvailable();
                handler.removeCallbacks(renderTickDelayed);
                handler.removeCallbacks(renderTick);
                // 当surfacetexture更新后触发渲染生成纹理
                handler.post(renderTick);
                return;
            }

            Log.w(TAG, "decoder has released.");
        }, new Handler(Looper.getMainLooper()));

        // 通过获取的纹理创建surface
        surface = new Surface(surfaceTexture);
        // 更新纹理图像
        surfaceTexture.updateTexImage();
        // The decoder writes into the Surface created just above, so surfaceTexture must exist
        // before the decoder starts.
        decoderThread = new DecoderThread(surface, decoderListener, useMediaCode);

        try {
            // 通知解码器线程开始
            decoderThread.start();
            notifyDecoderCreated(this, decoderThread);


            // frameRate is updated only if decoderThread.start() did not throw; otherwise the
            // previous rate (72 by default) keeps pacing renderFrame.
            this.frameRate = frameRate;
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "LarkvrThread.connect.");
    }

    /**
     * 在vr线程上释放资源
     */
    public void close() {
        Log.i(TAG, "LarkvrThread. close: Stopping worker threads.");

        // Invoke most of the shutdown logic on the correct thread via post().
        handler.removeCallbacks(renderTickDelayed);
        // Cancelling the fallback tick stops the 50 ms polling; ticks that run after
        // releaseResources return early because decoderThread is then null.
        handler.post(this::releaseResources);
    }

    public void quit() {
        // quitSafely lets messages already queued, including this one and any release posted by
        // close, run before the looper stops; anything posted afterwards is dropped.
        handler.post(VrThread::destroyVrapiState);

        handlerThread.quitSafely();
    }

    public StreamRenderTexture renderNative() {
        RenderQueue.Frame frame;
        // Locked because these lists are shared with releaseTextureNative and renderFrame's
        // free-frame check.
        synchronized(frameQueue) {
            frame = frameQueue.pendingFrames.poll();
            if (frame != null) {
                // The frame stays in recycledFrames while its textures are in use and returns to
                // the pool only through releaseTextureNative, so every non-null result needs one
                // matching release call.
                frameQueue.recycledFrames.add(frame);
            } else {
                return null;
            }
        }
        StreamRenderTexture ret = new StreamRenderTexture();
        // frameIndex is the decoder timestamp in nanoseconds, the same value used to request the
        // tracking pose for this frame.
        ret.frameIndex = frame.timestamp;
        ret.isMulitView = multiView;
        // In multiview mode only the composed target is exposed and the right-eye fields stay
        // unset.
        if (multiView) {
            ret.leftTexture = frame.state.composeTarget.texture;
            ret.leftFrameBuffer = frame.state.composeTarget.frameBuffer;
        } else {
            ret.leftTexture = frame.state.leftRgbTarget.texture;
            ret.rightTexture = frame.state.rightRgbTarget.texture;
            ret.leftFrameBuffer = frame.state.leftRgbTarget.frameBuffer;
            ret.rightFrameBuffer = frame.state.rightRgbTarget.frameBuffer;
        }
        return ret;
    }

    public void releaseTextureNative() {
        synchronized (frameQueue) {
            // Releases the head of recycledFrames rather than a chosen frame, so releases should
            // follow the order renderNative returned frames; with nothing recycled it does
            // nothing.
            RenderQueue.Frame frame = frameQueue.recycledFrames.poll();
            if (frame != null) {
                frameQueue.freeFrames.add(frame);
            }
        }
    }


    /**
     * 渲染一帧解码输出
     */
    public final void renderFrame() {
        if (decoderThread == null) {
            return;
        }

        if (nativeUdpPtr == 0) {
            handler.removeCallbacks(renderTickDelayed);
            return;
        }

        // 检测时间
        final long nowNanos = System.nanoTime();
        // Pacing example: at 72 fps the period is 13,888,888 ns, minus a 5 ms margin gives
        // 8,888,888 ns. After 4 ms since the last render the wait is 4,888,888 ns, truncated to 4
        // ms, and the tick is re-posted; after 8.5 ms the wait is under 1 ms, truncates to 0, and
        // the frame renders.
        final long minPeriodNanos = TimeUnit.SECONDS.toNanos(1) / frameRate - TimeUnit.MILLISECONDS.toNanos(5);

        final long elapsedNanos = nowNanos - lastRenderNanos;
        final long waitTillIdealRenderTime = minPeriodNanos - elapsedNanos;
        final long waitTillIdealRenderTimeMs = TimeUnit.NANOSECONDS.toMillis(waitTillIdealRenderTime);//时间不够就不执行

        // Only the direct path is delayed here; in queue mode this wait is skipped and rendering
        // is bounded by free pool frames instead.
        if (!useFrameQueue && waitTillIdealRenderTimeMs > 0) {
            handler.removeCallbacks(renderTick);
            handler.postDelayed(renderTick, waitTillIdealRenderTimeMs);
            return;
        }

        if (useFrameQueue) {
            synchronized(frameQueue) {
                // Checked before taking a decoder frame, so no decoded image is consumed when
                // there is no slot to draw it into.
                if (frameQueue.freeFrames.isEmpty()) {
                    // No free frame in the queue, skip current update tick and try again later.
                    handler.removeCallbacks(renderTick);
                    handler.postDelayed(renderTick, 5);
                    return;
                }
            }
        }


        // Try to acquire one surface texture frame from the decoder.
        long newFrameTimestampNanos = decoderThread.clearAvailable(surfaceTexture);

        // If no frame to render, we can skip.
        if (newFrameTimestampNanos == -1) {
            // -1 from clearAvailable means no new image; the fallback tick is cancelled and the
            // next frame-available callback restarts rendering.
            handler.removeCallbacks(renderTickDelayed);
            return;
        }

        // The warp head pose is fetched by frame timestamp only while the renderer's frameCount is
        // below 200.
        if (warpRenderer != null && warpRenderer.frameCount < 200) {
            TrackedPose pose = new TrackedPose();
            nativeObtainTrackingFrameByFrameIndex(nativeUdpPtr, newFrameTimestampNanos, pose);
            warpRenderer.updatePose(pose);
        }

        boolean renderEnqueued;
        if (useFrameQueue) {
            int frameOesTexture;
            // 更新mOESTextureId纹理缓存
            if (ffr != null) {
                frameOesTexture = ffr.texture();
                // With FFR the texture passed is ffr's output with the OES flag false; the plain
                // path passes the external OES texture with the flag true.
                renderEnqueued = frameQueue.enqueue(newFrameTimestampNanos, frameOesTexture, false, multiView, foveated, warpRenderer, ffr);
            } else {
                frameOesTexture = oesTextureId;
                renderEnqueued = frameQueue.enqueue(newFrameTimestampNanos, frameOesTexture, true, multiView, foveated, warpRenderer, null);
            }

            // After a successful enqueue, glFinish completes the GPU work before nativeOnUpdate,
            // so the frame's textures are finished when native code is told.
            if (renderEnqueued) {
                ((EglBase14)EglUtils.getEglBase()).swapBuffers();
                GLES20.glFlush();
                GLES20.glFinish();
                lastRenderNanos = System.nanoTime();
                handler.removeCallbacks(renderTickDelayed);
                nativeOnUpdate(nativeUdpPtr);
            } else {
                Log.d(TAG, "onFrameAvaliable queue fulled. skip render");
                // On a full queue the decoder frame has already been taken, and the tick is
                // retried in 5 ms.
                handler.removeCallbacks(renderTick);
                handler.postDelayed(renderTick, 5);
                return;
            }
        } else {

            int frameOesTexture;
            // 更新mOESTextureId纹理缓存
            if (ffr != null) {
                // In the direct path ffr.render() is called here, while in queue mode ffr is
                // passed to enqueue instead.
                ffr.render();
                frameOesTexture = ffr.texture();
                renderTargets.render(frameOesTexture, false, multiView, foveated, warpRenderer);
            } else {
                frameOesTexture = oesTextureId;
                renderTargets.render(frameOesTexture, true, multiView, foveated, warpRenderer);
            }

            // Multiview sends one composed texture; otherwise the left and right targets go
            // separately, both tagged with the decoder timestamp.
            if (multiView) {
                nativeOnMultiviewFrame(nativeUdpPtr, newFrameTimestampNanos, renderTargets.composeTarget.texture);
            } else {
                nativeOnFrame(nativeUdpPtr, newFrameTimestampNanos, renderTargets.leftRgbTarget.texture, renderTargets.rightRgbTarget.texture);
            }

            ((EglBase14)EglUtils.getEglBase()).swapBuffers();
            GLES20.glFlush();
            GLES20.glFinish();
            lastRenderNanos = System.nanoTime();
            handler.removeCallbacks(renderTickDelayed);
            // A fallback tick re-runs renderFrame after 50 ms unless a frame-available callback
            // arrives first and cancels it.
            handler.postDelayed(renderTickDelayed, 50);
        }
    }

    // 解码器创建成功
    public static void notifyDecoderCreated(VrThread vrThread, DecoderThread decoderThread) {
        vrThread.nativeOnDecdoerCreate(decoderThread);
    }
    /**
     * 通知native解码器创建成功
     */
    private native void nativeOnDecdoerCreate(DecoderThread decoderThread);
    private native void nativeOnDecdoerRelease();

    private native void nativeOnMultiviewFrame(long nativeUdpPtr, long timestamp, long outputTexture);
    // 通知native侧左右眼纹理渲染完成
    private native void nativeOnFrame(long nativeUdpPtr, long timestamp, long textureLeft, long textureRight);
    // 通知native侧渲染了一帧
    private native void nativeOnUpdate(long nativeUdpPtr);

    /**
     * 向native层请求TrackedPose数据
     */
    private native void nativeObtainTrackingFrameByFrameIndex(long nativeUdpPtr, long timestamp, TrackedPose trackedPose);

    // 通知纹理已创建
    private native void nativeOnTextureCreated(boolean isOES, int index, int textureId);
}
