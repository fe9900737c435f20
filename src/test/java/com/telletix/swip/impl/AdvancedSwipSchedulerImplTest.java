/*
 * Drives AdvancedSwipSchedulerImpl by hand instead of waiting for real time. Long initial delays
 * keep the pool from running anything. The tests call the collector's run or the scheduler's
 * callbacks themselves, then read the collector future's remaining delay from the inherited
 * futuresByTasks map. They check that collection is throttled on the second failure and stopped on
 * the third, that a success resets it, that uploader failures are ignored, and that an interval of
 * zero gives a single run.
 */
package com.telletix.swip.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.swip.SwipCollector;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.TestHost;
import com.telletix.swip.service.SwipCollectorService;
import com.telletix.swip.service.SwipCollectorTask;
import com.telletix.swip.service.SwipStatusTask;
import com.telletix.swip.service.SwipUploaderTask;

import example.SwipExample;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdvancedSwipSchedulerImplTest {

    @TempDir
    Path tempDir;

    /**
     * Collection every 60 s, throttled to 600 s after 2 failures and stopped after 3. The first
     * runs are an hour away, so only the test runs the tasks.
     */
    private static SwipConfiguration.Builder throttling(final SwipConfiguration.Builder builder) {
        return builder
                .withCollectionInterval(60)
                .withCollectionInitialDelay(3600)
                .withUploadRetryInitialDelay(3600)
                .withFailuresToThrottleCollection(2)
                .withFailuresToStopCollection(3)
                .withThrottledCollectionIntervalMultiplication(10);
    }

    private static SwipStatusTask collectorTask(final AdvancedSwipSchedulerImpl scheduler) {
        // The collector is found by its type. The result is null once the collector is cancelled,
        // because cancel removes it from the map.
        return scheduler.futuresByTasks.keySet().stream().filter(SwipCollectorTask.class::isInstance).findFirst().orElse(null);
    }

    private static long collectorDelay(final AdvancedSwipSchedulerImpl scheduler) {
        // This is the time left until the next run, so it shrinks slightly while the test runs.
        return scheduler.futuresByTasks.get(collectorTask(scheduler)).getDelay(TimeUnit.SECONDS);
    }

    @Test
    void throttlesThenStopsAFailingCollection() throws Exception {
        try (TestHost host = new TestHost(this.tempDir)) {
            // Nothing answers on this download server, so every collection fails.
            final SwipConfiguration config = throttling(host.configure()).withDownloadServer("http://127.0.0.1:1/swip/").build();
            final SwipCollectorService service = SwipCollectorService.getInstance(new SwipSourceFactoryImpl(), config);
            service.start();
            // The cast fails if the service picked a different scheduler.
            final AdvancedSwipSchedulerImpl scheduler = (AdvancedSwipSchedulerImpl) TestHost.scheduler();
            final SwipStatusTask collector = collectorTask(scheduler);

            // The first failure leaves the count at 1, below the throttle threshold, so the next
            // run is still about an hour away.
            collector.run();
            assertTrue(collectorDelay(scheduler) > 3500);
            // The second failure reaches threshold 2, so the collector is rescheduled at 60 × 10 =
            // 600 s. The lower bound of 590 leaves room for time already elapsed.
            collector.run();
            assertTrue(collectorDelay(scheduler) > 590 && collectorDelay(scheduler) <= 600);
            // The third failure reaches threshold 3, so the collector is cancelled and removed.
            collector.run();
            assertEquals(null, collectorTask(scheduler));
            // The one future left in the queue is the uploader's, since the cancelled future was
            // removed as well.
            assertEquals(1, scheduler.underlyingScheduler.getQueue().size());
            assertFalse(scheduler.isQueueEmpty());
            service.stop();
        }
    }

    @Test
    void aSuccessResetsTheCountAndTheInterval() throws Exception {
        // Only the scheduler's callbacks run here: no server or database is needed.
        final SwipConfiguration config = throttling(SwipExample.configure("http://127.0.0.1:1/swip/",
                this.tempDir.toString(), "jdbc:h2:mem:unused", TestHost.MODULE)).build();
        final AdvancedSwipSchedulerImpl scheduler = new AdvancedSwipSchedulerImpl(config);
        // The tasks are made by hand and never run; the callbacks only check their type.
        final SwipCollectorTask collector = new SwipCollectorTask(SwipCollector.INSTANCE);
        final SwipUploaderTask uploader = new SwipUploaderTask(config);
        // The tasks are scheduled through the overridden method, so futuresByTasks holds both of
        // them, as after a real start.
        scheduler.scheduleTask(collector, 3600, 60);
        scheduler.scheduleTask(uploader, 3600, 3600);

        scheduler.taskFailed(collector, new Exception());
        scheduler.taskFailed(collector, new Exception());
        assertTrue(collectorDelay(scheduler) > 590 && collectorDelay(scheduler) <= 600);
        // A success while throttled puts the collector back on the 60 s interval.
        scheduler.taskSucceeded(collector);
        assertTrue(collectorDelay(scheduler) > 50 && collectorDelay(scheduler) <= 60);
        // The uploader's failures don't count, and after the reset two failures throttle again.
        scheduler.taskFailed(uploader, new Exception());
        scheduler.taskFailed(collector, new Exception());
        scheduler.taskFailed(collector, new Exception());
        assertTrue(collectorDelay(scheduler) > 590 && collectorDelay(scheduler) <= 600);
        // Only the collector's current future and the uploader's are queued, because every
        // cancelled future was removed from the queue.
        assertEquals(2, scheduler.underlyingScheduler.getQueue().size());
        scheduler.stop();
    }

    @Test
    void anIntervalOfZeroRunsTheTaskOnce() throws Exception {
        // The plain base executor is used, with no failure counting.
        final SwipScheduledThreadPoolExecutor scheduler = new SwipScheduledThreadPoolExecutor();
        final CountDownLatch ran = new CountDownLatch(1);
        scheduler.scheduleTask(new SwipStatusTask() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 0, 0);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // Nothing is left queued after the single run, so an interval of zero acts as a one-shot
        // task, not as a repeating one.
        assertTrue(scheduler.isQueueEmpty());
        scheduler.stop();
    }
}
