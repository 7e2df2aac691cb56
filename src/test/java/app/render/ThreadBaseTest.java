package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ThreadBaseTest {
    static class Worker extends ThreadBase {
        final CountDownLatch started = new CountDownLatch(1);

        @Override
        public void work() {
            started.countDown();
            while (!isStopped()) {
                Thread.onSpinWait();
            }
        }
    }

    @Test
    public void workerRunsOnAThreadNamedAfterItsClassUntilStopped() throws Exception {
        Worker worker = new Worker();
        worker.thread = worker.new ThreadRunner();
        worker.thread.start();
        worker.started.await();
        assertEquals("ThreadBaseTest$Worker", worker.thread.getName());

        worker.stopAndWait();
        assertFalse(worker.thread.isAlive());
    }
}
