/*
 * Runs a stoppable worker. A subclass overrides work and can poll isStopped, and ThreadRunner
 * names itself after the owner's simple class name before calling work. thread must be assigned
 * before stopAndWait, which dereferences it; interrupt tolerates null. stopAndWait sets stopped,
 * interrupts and joins.
 */
package app.render;

import android.util.Log;

public class ThreadBase {
    public Thread thread;

    public volatile boolean stopped = false;

    public void stopAndWait() {
        interrupt();
        // Joining repeats until the thread ends; an interrupt of the waiting thread is only
        // printed.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void interrupt() {
        stopped = true;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    public void work() {
        // no default work: throws NullPointerException
        throw null;
    }

    public boolean isStopped() {
        return stopped;
    }

    public class ThreadRunner extends Thread {
        public final ThreadBase owner = ThreadBase.this;

        @Override
        public void run() {
            String className = owner.getClass().getName();
            // Splitting on an escaped dot turns a.b.Worker into Worker.
            String[] strings = className.split("\\.");
            setName(strings[strings.length - 1]);
            Log.v("ThreadBase", className + " has started.");
            owner.work();
        }
    }
}
