/*
 * Wraps a single-thread executor, so posted tasks run one at a time in posting order. flush relies
 * on that order: it posts a marker task and waits for it.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// One thread's queue of tasks
public class TaskQueue {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Runs the task on this queue's thread
    public void post(Runnable task) {
        executor.execute(task);
    }

    // Returns once every task posted before it has run
    public void flush() {
        final CountDownLatch done = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            // Blocks until the marker has run, which can only happen after every earlier task has
            // run.
            done.await();
        } catch (final InterruptedException e) {
            // On interruption flush returns early, possibly before earlier tasks finish, and sets
            // the interrupt flag again for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
