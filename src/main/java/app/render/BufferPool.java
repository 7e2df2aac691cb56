/*
 * Preallocates reusable NAL buffers into a concurrent available queue and leaves inUse empty;
 * callers move entries between the two queues.
 */
package app.render;

import com.evvirex.cloudlarkxrkit.vrcontexts.NAL;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPool {
    public final ConcurrentLinkedQueue<NAL> available = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<NAL> inUse = new ConcurrentLinkedQueue<>();

    public BufferPool() {
        // 初始化队列
        for (int index = 0; index < 100; index++) {
            NAL nal = new NAL();
            // 100 buffers of 100,000 bytes reserve about 10 MB at construction.
            nal.buf = new byte[100*1000];
            available.offer(nal);
        }
    }
}
