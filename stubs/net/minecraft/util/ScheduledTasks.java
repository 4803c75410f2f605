// Host stand-in helper (not a Minecraft class): the task queue behind the stand-ins' IThreadListener,
// run on the thread that made it, as the game's main loops run their scheduled tasks.
package net.minecraft.util;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ScheduledTasks {
    private static final Logger LOGGER = Logger.getLogger("host");

    private final Thread thread = Thread.currentThread();
    private final Queue<ListenableFutureTask<Object>> queue = new ConcurrentLinkedQueue<>();

    private boolean isMainThread() {
        return Thread.currentThread() == this.thread;
    }

    public ListenableFuture<Object> schedule(Runnable task) {
        if (this.isMainThread()) {
            // A task that throws fails its future, as the game's own scheduler does, and the
            // caller goes on.
            try {
                task.run();
                return Futures.immediateFuture(null);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Error executing task", e);
                return Futures.immediateFailedFuture(e);
            }
        }
        var future = ListenableFutureTask.create(Executors.callable(task));
        this.queue.add(future);
        return future;
    }

    /** Runs the tasks handed in since the last call (the main loop's turn). */
    public void runAll() {
        for (ListenableFutureTask<Object> task; (task = this.queue.poll()) != null; ) {
            // A queued task that throws only fails its future here; Minecraft's main loops, when
            // running queued tasks, also log the error.
            task.run();
        }
    }
}
