/*
 * Wraps the shared SwipCollector singleton and runs it on a scheduler that is held statically, so
 * every instance and every caller share one scheduler and one collector. getInstance with a
 * configuration and factory pushes them into the collector and picks the scheduler; the setters
 * can also supply them later. start checks that both are present, replaces a scheduler that still
 * has queued work or is stopped, then schedules a collector task and an uploader task. Both tasks
 * report each run to the scheduler, which is registered as their listener. stop halts the shared
 * scheduler, and a later start builds a new one.
 */
package com.telletix.swip.service;

import com.telletix.swip.SwipCollector;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipException;
import com.telletix.swip.SwipScheduler;
import com.telletix.swip.SwipSourceFactory;
import com.telletix.swip.impl.AdvancedSwipSchedulerImpl;
import com.telletix.swip.impl.SwipScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwipCollectorService
{
    private static final Logger logger = LoggerFactory.getLogger(SwipCollectorService.class);
    /**
     * Always SwipCollector.INSTANCE, so configuration or factory set through any instance is what
     * every instance reads.
     */
    private final SwipCollector swipCollector;
    /**
     * Replaced by getInstance, setSwipScheduler and start, and each replacement takes effect for
     * all instances at once.
     */
    private static SwipScheduler swipScheduler;
    private static SwipCollectorService instance;

    /**
     * The first call builds the scheduler chosen by useAdvancedSwipScheduler. Any later call stops
     * the current scheduler if it is still running and installs a plain
     * SwipScheduledThreadPoolExecutor. Either way a new instance is built that writes the given
     * configuration and factory into the shared collector.
     */
    public static SwipCollectorService getInstance(final SwipSourceFactory swipFactory, final SwipConfiguration swipConfig) {
        if (SwipCollectorService.swipScheduler == null) {
            synchronized (SwipCollectorService.class) {
                SwipCollectorService.swipScheduler = (useAdvancedSwipScheduler(swipConfig) ? new AdvancedSwipSchedulerImpl(swipConfig) : new SwipScheduledThreadPoolExecutor());
                SwipCollectorService.instance = new SwipCollectorService(swipFactory, swipConfig);
            }
        }
        else {
            synchronized (SwipCollectorService.class) {
                if (!SwipCollectorService.swipScheduler.isStopped()) {
                    SwipCollectorService.swipScheduler.stop();
                }
                SwipCollectorService.swipScheduler = new SwipScheduledThreadPoolExecutor();
                SwipCollectorService.instance = new SwipCollectorService(swipFactory, swipConfig);
            }
        }
        return SwipCollectorService.instance;
    }

    /**
     * Only the first call creates anything, and this path leaves the collector's configuration and
     * factory as they are. start throws SwipException while either of them is still null.
     */
    public static SwipCollectorService getInstance() {
        if (SwipCollectorService.swipScheduler == null) {
            synchronized (SwipCollectorService.class) {
                SwipCollectorService.swipScheduler = new SwipScheduledThreadPoolExecutor();
                SwipCollectorService.instance = new SwipCollectorService();
            }
        }
        return SwipCollectorService.instance;
    }

    private SwipCollectorService() {
        this.swipCollector = SwipCollector.INSTANCE;
    }

    private SwipCollectorService(final SwipSourceFactory swipFactory, final SwipConfiguration swipConfig) {
        this.swipCollector = SwipCollector.INSTANCE;
        this.swipCollector.setSwipConfiguration(swipConfig);
        this.swipCollector.setSwipSourceFactory(swipFactory);
    }

    public SwipConfiguration getSwipConfiguration() {
        return this.swipCollector.getSwipConfiguration();
    }

    public void setSwipConfiguration(final SwipConfiguration swipConfig) {
        this.swipCollector.setSwipConfiguration(swipConfig);
    }

    public SwipSourceFactory getSwipSourceFactory() {
        return this.swipCollector.getSwipSourceFactory();
    }

    public void setSwipSourceFactory(final SwipSourceFactory sourceFactory) {
        this.swipCollector.setSwipSourceFactory(sourceFactory);
    }

    /**
     * Replaces the scheduler for every instance. start may still swap it out if its queue is not
     * empty or it has been stopped.
     */
    public void setSwipScheduler(final SwipScheduler swipScheduler) {
        if(swipScheduler == null){
            throw new IllegalArgumentException("SWIP scheduler should not be null");
        }
        SwipCollectorService.swipScheduler = swipScheduler;
    }

    /**
     * Fails fast with SwipException before any scheduling if the collector lacks a configuration
     * or a source factory, so nothing is half started.
     */
    public void start() throws SwipException {
        if (this.swipCollector.getSwipConfiguration() == null) {
            throw new SwipException("SwipCollectorService not instantiated with ISwipConfiguration");
        }
        if (this.swipCollector.getSwipSourceFactory() == null) {
            throw new SwipException("SwipCollectorService not instantiated with ISwipSourceFactory");
        }
        // Stopping a scheduler that still has queued tasks sends it into the rebuild below, so the
        // new tasks land on a fresh scheduler.
        if (!SwipCollectorService.swipScheduler.isQueueEmpty()) {
            SwipCollectorService.swipScheduler.stop();
        }
        if (SwipCollectorService.swipScheduler.isStopped()) {
            // The configuration is read through the static instance, not through this object.
            SwipConfiguration swipConfig = SwipCollectorService.instance.getSwipConfiguration();
            SwipCollectorService.swipScheduler = (useAdvancedSwipScheduler(swipConfig) ? new AdvancedSwipSchedulerImpl(swipConfig) : new SwipScheduledThreadPoolExecutor());
        }
        final SwipConfiguration swipConfig = this.swipCollector.getSwipConfiguration();
        logger.debug("SWIP upload server set to {}", swipConfig.getUploadServer());
        logger.debug("SWIP download server set to {}", swipConfig.getDownloadServer());
        final SwipCollectorTask swipCollectorTask = new SwipCollectorTask(this.swipCollector);
        // Registering the scheduler as listener means it is told of every run's success or
        // failure.
        swipCollectorTask.registerStatusListener(SwipCollectorService.swipScheduler);
        final SwipUploaderTask swipUploaderTask = new SwipUploaderTask(swipConfig);
        swipUploaderTask.registerStatusListener(SwipCollectorService.swipScheduler);
        // Collection and upload retry run as two separate scheduled tasks, each with its own
        // initial delay and interval from the configuration.
        SwipCollectorService.swipScheduler.scheduleTask(swipCollectorTask, swipConfig.getCollectionInitialDelay(), swipConfig.getCollectionInterval());
        SwipCollectorService.swipScheduler.scheduleTask(swipUploaderTask, swipConfig.getUploadRetryInitialDelay(), swipConfig.getUploadRetryInterval());
        logger.info("Started the Swip Collector service");
    }

    /**
     * After this the scheduler reports itself stopped, which makes the next start build a new one.
     */
    public void stop() {
        SwipCollectorService.swipScheduler.stop();
        logger.info("Stopped the Swip Collector Service");
    }

    // The advanced scheduler needs a throttle threshold that is reached before the stop threshold
    private static boolean useAdvancedSwipScheduler(final SwipConfiguration swipConfig) {
        // With failuresToThrottle 3 and failuresToStop 5 this gives true and the advanced
        // scheduler. With throttle 0, or with stop 3 and throttle 3, it gives false and the plain
        // executor.
        return swipConfig.getFailuresToThrottleCollection() > 0 && swipConfig.getFailuresToStopCollection() > swipConfig.getFailuresToThrottleCollection();
    }
}
