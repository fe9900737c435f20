package com.telletix.swip;

import com.telletix.swip.service.SwipStatusTask;

/**
 * Receives the outcome of each task run. SwipScheduler extends this, so every scheduler must
 * handle both success and failure callbacks.
 */
public interface SwipTaskStatusListener {

    /**
     * TaskNotifier end informs, that given scheduled task was executed successfully.
     *
     * @param statusTask task that succeeded
     */
    public void taskSucceeded(SwipStatusTask statusTask);

    /**
     * TaskNotifier end informs, that given scheduled task has thrown some error during its execution.
     *
     * @param statusTask task that failed
     * @param exception exception thrown during task execution
     */
    public void taskFailed(final SwipStatusTask statusTask, final Exception exception);
}
