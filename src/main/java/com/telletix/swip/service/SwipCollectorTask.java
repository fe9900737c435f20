/*
 * Runs one collection pass of the shared collector per scheduled run and reports the outcome to
 * the registered listeners: success once collectSwipValues returns, otherwise failure with the
 * exception.
 */
package com.telletix.swip.service;

import com.telletix.swip.SwipCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwipCollectorTask extends SwipStatusTask
{
    private static final Logger logger = LoggerFactory.getLogger(SwipCollectorTask.class);
    private final SwipCollector swipCollector;

    public SwipCollectorTask(final SwipCollector swipCollector) {
        this.swipCollector = swipCollector;
    }

    @Override
    public void run() {
        try {
            logger.info("Collecting the Swip Values");
            this.swipCollector.collectSwipValues();
            logger.info("Done collecting the Swip Values");
            this.recordSuccess();
        }
        catch (Exception ex) {
            logger.error("Swip Collector task error", ex);
            this.recordFailure(ex);
        }
    }
}
