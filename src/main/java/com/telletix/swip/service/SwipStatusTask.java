/*
 * Base for scheduled tasks that report each run's outcome to a list of listeners. Subclasses call
 * recordSuccess or recordFailure at the end of run. Registration and removal may happen on other
 * threads, because every access to the list takes the list's own lock.
 */
package com.telletix.swip.service;

import com.telletix.swip.SwipTaskStatusListener;

import java.util.ArrayList;
import java.util.List;

public abstract class SwipStatusTask implements Runnable
{
    private final List<SwipTaskStatusListener> listeners;

    public SwipStatusTask() {
        this.listeners = new ArrayList<SwipTaskStatusListener>();
    }

    protected void recordFailure(final Exception ex) {
        this.record(false, ex);
    }

    protected void recordSuccess() {
        this.record(true, null);
    }

    /**
     * Exceptions thrown by a listener are swallowed, so one failing listener neither stops the
     * remaining ones from being notified nor escapes into run.
     */
    private void record(final boolean success, final Exception ex) {
        // Notify a snapshot so listeners are not called while holding the lock
        List<SwipTaskStatusListener> listenersUnsynced;
        synchronized (this.listeners) {
            listenersUnsynced = new ArrayList<SwipTaskStatusListener>(this.listeners);
        }
        for (final SwipTaskStatusListener listener : listenersUnsynced) {
            try {
                if (success) {
                    listener.taskSucceeded(this);
                }
                else {
                    listener.taskFailed(this, ex);
                }
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Duplicates are kept, so a listener registered twice is notified twice, and
     * removeStatusListener drops only its first occurrence.
     */
    public void registerStatusListener(final SwipTaskStatusListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeStatusListener(final SwipTaskStatusListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }
}
