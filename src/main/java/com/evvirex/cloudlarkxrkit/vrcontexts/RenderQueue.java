/*
 * Keeps a fixed pool of Frame objects moving between a free queue and a pending queue: enqueue
 * takes a free frame, fills its render state and marks it pending, and recycleFrames returns every
 * frame to the free pool. With one frame, a second enqueue before recycling is dropped.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.util.Log;

import app.render.Renderer;

import com.evvirex.cloudlarkxrkit.render.NativeFFR;

import java.util.concurrent.ConcurrentLinkedQueue;

public class RenderQueue {
  private static final String TAG = "RenderQueue";
  public final ConcurrentLinkedQueue<Frame> freeFrames = new ConcurrentLinkedQueue<>();
  public final ConcurrentLinkedQueue<Frame> recycledFrames = new ConcurrentLinkedQueue<>();
  public final ConcurrentLinkedQueue<Frame> pendingFrames = new ConcurrentLinkedQueue<>();
  /**
   * Read only by the constructor, so changing it later does not resize the pool.
   */
  public int poolSize = 1;
  public RenderQueue() {
    for (int i = 0; i < poolSize; i++) {
      freeFrames.add(new Frame());
    }
  }

  public synchronized boolean enqueue(
      long timestamp,
      int textureId,
      boolean external,
      boolean multiView,
      boolean flip,
      LoadingRenderer loadingRenderer,
      NativeFFR nativeFFR) {
    // An empty free queue means every frame is pending; the new frame is discarded and false
    // returned rather than blocking.
    Frame frame = freeFrames.poll();
    if (frame == null) {
      Log.w(TAG, "render queue is full! Discard New " + timestamp);
      return false;
    }
    if (nativeFFR != null) {
      nativeFFR.render();
    }
    frame.timestamp = timestamp;
    frame.state.render(textureId, external, multiView, flip, loadingRenderer);
    pendingFrames.add(frame);
    return true;
  }

  public synchronized void recycleFrames() {
    freeFrames.addAll(recycledFrames);
    freeFrames.addAll(pendingFrames);
    recycledFrames.clear();
    pendingFrames.clear();
  }

  public static class Frame {
    public long timestamp = -1;
    public Renderer state;

    public Frame() {
      this.state = new Renderer();
    }
  }
}
