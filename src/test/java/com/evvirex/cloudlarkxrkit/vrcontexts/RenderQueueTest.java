/*
 * Checks that once RenderQueue has a frame pending, a second enqueue is refused and the first
 * frame is kept. It also checks that recycleFrames empties pendingFrames, so the next enqueue
 * succeeds.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderQueueTest {
    @Test
    public void aFullPoolDropsTheNewFrameUntilRecycled() {
        RenderQueue queue = new RenderQueue();
        // The first argument is the timestamp that the pending frame reports.
        assertTrue(queue.enqueue(1, 7, true, false, false, null, null));
        assertFalse(queue.enqueue(2, 7, true, false, false, null, null));
        assertEquals(1, queue.pendingFrames.size());
        assertEquals(1, queue.pendingFrames.peek().timestamp);

        queue.recycleFrames();
        assertTrue(queue.pendingFrames.isEmpty());
        assertTrue(queue.enqueue(3, 7, true, false, false, null, null));
        assertEquals(3, queue.pendingFrames.peek().timestamp);
    }
}
