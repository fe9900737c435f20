/*
 * Runs status tasks on a one-thread ScheduledThreadPoolExecutor, either once after a delay or
 * repeatedly at a fixed rate, and records each task's future in a map keyed by the task.
 * scheduleTask feeds the executor; isQueueEmpty and isStopped report on it; stop shuts it down.
 * Both shutdown policies are off, so stop() discards tasks that are still waiting rather than
 * running them. The success and failure callbacks do nothing in this class.
 */
package com.telletix.swip.impl;

import com.telletix.swip.SwipScheduler;
import com.telletix.swip.service.SwipStatusTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwipScheduledThreadPoolExecutor implements SwipScheduler {

    private static final Logger logger = LoggerFactory.getLogger(SwipScheduledThreadPoolExecutor.class);
    /**
     * With one core thread, tasks run strictly one at a time, so a long run delays every other
     * task's start.
     */
    private static final int CORE_POOL_SIZE = 1;

    protected final ScheduledThreadPoolExecutor underlyingScheduler;
    /**
     * Written only by scheduleTask; a task scheduled twice keeps only its latest future here,
     * although the earlier one stays queued in the executor.
     */
    protected final Map<SwipStatusTask, RunnableScheduledFuture<?>> futuresByTasks;

    public SwipScheduledThreadPoolExecutor() {
        this.underlyingScheduler = new ScheduledThreadPoolExecutor(SwipScheduledThreadPoolExecutor.CORE_POOL_SIZE);
        // With both policies false, shutdown() drops queued periodic and delayed tasks instead of
        // letting them fire.
        this.underlyingScheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        this.underlyingScheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        this.futuresByTasks = new HashMap<>();
    }

    @Override
    public void taskFailed(final SwipStatusTask task, final Exception exception) {
    }

    @Override
    public void taskSucceeded(final SwipStatusTask task) {
    }

    @Override
    public void scheduleTask(final SwipStatusTask task, final long initialDelaySeconds,
            final long repeatIntervalSeconds) {
        // An interval of 0 runs the task once; a negative one throws IllegalArgumentException, and
        // after stop() this throws RejectedExecutionException.
        ScheduledFuture<?> future = repeatIntervalSeconds == 0
                ? this.underlyingScheduler.schedule(task, initialDelaySeconds, TimeUnit.SECONDS)
                : this.underlyingScheduler.scheduleAtFixedRate(task, initialDelaySeconds,
                        repeatIntervalSeconds, TimeUnit.SECONDS);
        // Only futures of this type are recorded; anything else is logged and leaves the task out
        // of the map.
        if (future instanceof RunnableScheduledFuture) {
            this.futuresByTasks.put(task, (RunnableScheduledFuture<?>) future);
        } else {
            logger.warn("Underlying scheduler returned unexpected ScheduledFuture (sub-)class type: {}",
                    future.getClass().getName());
        }
    }

    @Override
    public boolean isQueueEmpty() {
        // A fixed-rate task is put back in the queue after each run, so the queue stays non-empty
        // until stop() discards it.
        return this.underlyingScheduler.getQueue().isEmpty();
    }

    @Override
    public void stop() {
        this.underlyingScheduler.shutdown();
        try {
            // Blocks for at most 10 seconds while a running task finishes; the boolean result is
            // not used.
            this.underlyingScheduler.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException ex) {
            // On interrupt, running tasks are interrupted too, and the thread's flag is set again
            // so callers further up still see it.
            this.underlyingScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isStopped() {
        // isShutdown is already true once shutdown() has been called, even while a task is still
        // finishing.
        return underlyingScheduler.isShutdown() || underlyingScheduler.isTerminated();
    }

}
