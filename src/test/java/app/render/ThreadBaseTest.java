/*
 * Checks that a ThreadRunner names its thread after the worker's class, and that stopAndWait ends
 * a work loop that does nothing but poll isStopped, even after that loop has spun for a second.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadBaseTest {
    static class Worker extends ThreadBase {
        final CountDownLatch started = new CountDownLatch(1);
        long spins;

        @Override
        public void work() {
            started.countDown();
            // A tight loop, which the JIT compiles while it spins.
            while (!isStopped()) {
                spins++;
            }
        }
    }

    @Test
    public void workerRunsOnAThreadNamedAfterItsClassUntilStopped() throws Exception {
        Worker worker = new Worker();
        // Created through the worker, so the runner belongs to it.
        worker.thread = worker.new ThreadRunner();
        // A daemon thread, so if the stop never reaches the loop, the JVM can still exit.
        worker.thread.setDaemon(true);
        worker.thread.start();
        // Waits until work has begun before the name is read.
        worker.started.await();
        assertEquals("ThreadBaseTest$Worker", worker.thread.getName());

        // Stopped only once the loop runs compiled, the stop must still reach it.
        Thread.sleep(1000);
        // The 5-second limit turns a stopAndWait that never returns into a TimeoutException, so
        // the test fails instead of hanging.
        CompletableFuture.runAsync(worker::stopAndWait).get(5, TimeUnit.SECONDS);
        assertFalse(worker.thread.isAlive());
    }
}
