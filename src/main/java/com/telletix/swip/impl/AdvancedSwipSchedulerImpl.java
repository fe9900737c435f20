/*
 * Adds failure handling for collector runs on top of the pool scheduler's callbacks. Each failed
 * SwipCollectorTask run raises a counter. When the counter reaches a configured threshold, the
 * collector is either rescheduled or cancelled through the futures map and queue inherited from
 * the superclass. The counter and the throttled flag are shared between callbacks from the
 * scheduler's threads, so every callback and scheduleTask synchronize on this instance.
 */
package com.telletix.swip.impl;

import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.service.SwipCollectorTask;
import com.telletix.swip.service.SwipStatusTask;

import java.util.concurrent.RunnableScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts consecutive failed collector runs: at failuresToThrottleCollection the collection interval
 * is multiplied by throttledCollectionIntervalMultiplication, at failuresToStopCollection the
 * collection stops until the next start. A successful run resets both. Uploads are not affected.
 */
public class AdvancedSwipSchedulerImpl extends SwipScheduledThreadPoolExecutor {

    private static final Logger logger = LoggerFactory.getLogger(AdvancedSwipSchedulerImpl.class);

    private final SwipConfiguration swipConfig;

    /**
     * Counts collector failures since the last collector success or since construction; results of
     * other tasks never change it.
     */
    private int consecutiveFailures;

    private boolean throttled;

    public AdvancedSwipSchedulerImpl(final SwipConfiguration swipConfig) {
        this.swipConfig = swipConfig;
    }

    /**
     * Overridden only to add synchronization, so scheduling a task cannot interleave with a
     * callback that is cancelling and rescheduling.
     */
    @Override
    public synchronized void scheduleTask(final SwipStatusTask task, final long initialDelaySeconds,
            final long repeatIntervalSeconds) {
        super.scheduleTask(task, initialDelaySeconds, repeatIntervalSeconds);
    }

    @Override
    public synchronized void taskFailed(final SwipStatusTask task, final Exception exception) {
        if (!(task instanceof SwipCollectorTask)) {
            return;
        }
        this.consecutiveFailures++;
        // The stop threshold is tested first, so if both thresholds are equal the collection stops
        // rather than throttles. With throttle 2 and stop 3, the second failure throttles and the
        // third stops. Both tests use ==, so a count that has passed both thresholds triggers
        // nothing more.
        if (this.consecutiveFailures == this.swipConfig.getFailuresToStopCollection()) {
            cancel(task);
            logger.warn("SWIP collection failed {} times in a row, collection stopped until the next start",
                    this.consecutiveFailures);
        } else if (this.consecutiveFailures == this.swipConfig.getFailuresToThrottleCollection()) {
            // The cast to long happens before the multiplication, so the product is computed in
            // long arithmetic. For example, 60 seconds times 10 gives 600.
            final long interval = (long) this.swipConfig.getCollectionInterval()
                    * this.swipConfig.getThrottledCollectionIntervalMultiplication();
            // The new interval is used as both the initial delay and the period, so the next
            // attempt is a full throttled interval away.
            reschedule(task, interval);
            this.throttled = true;
            logger.warn("SWIP collection failed {} times in a row, collection interval throttled to {} seconds",
                    this.consecutiveFailures, interval);
        }
    }

    @Override
    public synchronized void taskSucceeded(final SwipStatusTask task) {
        if (!(task instanceof SwipCollectorTask)) {
            return;
        }
        this.consecutiveFailures = 0;
        // Rescheduling happens only when throttled; a success on the normal interval leaves the
        // schedule untouched.
        if (this.throttled) {
            reschedule(task, this.swipConfig.getCollectionInterval());
            this.throttled = false;
            logger.info("SWIP collection succeeded, collection interval back to {} seconds",
                    this.swipConfig.getCollectionInterval());
        }
    }

    /**
     * Called from the task's own run: cancelling its future keeps that run from being repeated.
     */
    private void cancel(final SwipStatusTask task) {
        // The entry is removed from the map, so the task is no longer known to the scheduler.
        // cancel(false) lets a run in progress finish, and removing the future from the queue
        // keeps it from being counted there.
        final RunnableScheduledFuture<?> future = this.futuresByTasks.remove(task);
        future.cancel(false);
        this.underlyingScheduler.remove(future);
    }

    private void reschedule(final SwipStatusTask task, final long intervalSeconds) {
        cancel(task);
        // Calls the superclass method directly; the callers already hold this instance's lock.
        super.scheduleTask(task, intervalSeconds, intervalSeconds);
    }
}
