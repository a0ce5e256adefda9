/*
 * Checks where the subscribe Scheduler runs its work. The shared executor and the IO dispatcher
 * run tasks on a pool thread. MainThreadDispatcher runs a task at once on the main thread and
 * posts it to the main looper from any other thread. Each task puts its running thread into ran
 * for the test to inspect.
 */
package com.heytap.nearx.cloudconfig.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * Each task adds the thread it ran on. poll with a timeout waits for pool threads, and poll
     * with no timeout checks for a task that ran inline.
     */
    final BlockingQueue<Thread> ran = new ArrayBlockingQueue<>(4);

    @Test
    public void executeAndIoDispatcherRunOnThePool() throws Exception {
        Scheduler.Companion.execute(() -> ran.add(Thread.currentThread()));
        Scheduler.getIoScheduler().getDispatcher().dispatch(() -> ran.add(Thread.currentThread()));
        for (int i = 0; i < 2; i++) {
            Thread thread = ran.poll(5, TimeUnit.SECONDS);
            assertNotSame(Thread.currentThread(), thread);
            // "pool-" is the name prefix of threads made by the default thread factory of
            // java.util.concurrent.Executors, so both tasks ran on such a pool.
            assertTrue(thread.getName().startsWith("pool-"));
        }
    }

    @Test
    public void mainThreadDispatcherRunsInlineOnMainAndPostsFromElsewhere() throws Exception {
        Scheduler.MainThreadDispatcher main = new Scheduler.MainThreadDispatcher();
        // The test runs on the main thread, so the task runs inline and its result is already in
        // ran at the poll below.
        main.dispatch(() -> ran.add(Thread.currentThread()));
        assertSame(Thread.currentThread(), ran.poll());
        Thread other = new Thread(() -> main.dispatch(() -> ran.add(Thread.currentThread())));
        other.start();
        other.join();
        // Robolectric's main looper does not run posted work by itself, so a task dispatched from
        // the other thread sits in the queue until idle.
        assertEquals(0, ran.size());
        // Running the queued work executes the posted task on the main looper's thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ran.poll());
    }
}
