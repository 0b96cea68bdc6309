package tech.cytetro.kit.core.util;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds runnables in FIFO order until runAll, which polls and runs them one by one until the queue
 * is empty, so runnables enqueued while draining also run in the same call.
 */
public class RunnableQueue {

    @NonNull
    private final Queue<Runnable> queue = new LinkedList<>();

    public void enqueue(final @NonNull Runnable runnable) {
        queue.offer(runnable);
    }

    public void runAll() {
        Runnable runnable;
        while ((runnable = queue.poll()) != null) {
            runnable.run();
        }
    }

}
