package com.telletix.swip;

import com.telletix.swip.service.SwipStatusTask;

/**
 * With this interface, SWIP implementers can provide their scheduler implementation that would do the job of
 * scheduling {@link SwipStatusTask} instances.
 */
public interface SwipScheduler extends SwipTaskStatusListener {
    /**
     * Schedules given {@link SwipStatusTask}.
     *
     * @param statusTask   the {@link SwipStatusTask} to be scheduled
     * @param delaySeconds number of seconds after which the task should be started
     * @param intervalSeconds interval in seconds after which the task should be rescheduled or 0 if the task should not be rescheduled
     */
    public void scheduleTask(final SwipStatusTask statusTask, long delaySeconds, long intervalSeconds);

    /**
     * @return boolean value whether the scheduling queue is empty or not
     */
    public boolean isQueueEmpty();

    /**
     * Inform the scheduler, no more tasks will come and it can stop.
     */
    public void stop();

    /**
     * @return true if scheduler is stopped.
     */
    public boolean isStopped();
}
