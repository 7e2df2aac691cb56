/*
 * Checks that FrameTracking calls a label's supplier only while enabled. The frame form is logged
 * under the FrameTracking tag and the tagged form under the given tag. enabled is static, so it is
 * reset after the test.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FrameTrackingTest {
    @After
    public void disable() {
        FrameTracking.enabled = false;
    }

    @Test
    public void labelsAreBuiltAndLoggedOnlyWhenEnabled() {
        AtomicInteger built = new AtomicInteger();
        FrameTracking.FrameLabel label = () -> "label " + built.incrementAndGet();

        FrameTracking.logFrame(5, label);
        FrameTracking.logWithTag("Tag", label);
        // While disabled, neither call built a label.
        assertEquals(0, built.get());

        FrameTracking.enabled = true;
        FrameTracking.logFrame(5, label);
        FrameTracking.logWithTag("Tag", label);
        // Labels are built once per logged call, in call order. The frame line therefore holds
        // label 1 after the [Frame 5] prefix.
        assertEquals("[Frame 5] label 1", ShadowLog.getLogsForTag("FrameTracking").get(0).msg);
        assertEquals("label 2", ShadowLog.getLogsForTag("Tag").get(0).msg);
    }
}
