/*
 * Entry point for collection: a shared INSTANCE from SwipCollectorImpl, paired getters and setters
 * for configuration and source factory, and collectSwipValues to run collection.
 */
package com.telletix.swip;

import com.telletix.swip.impl.SwipCollectorImpl;

public interface SwipCollector {

    public static final SwipCollector INSTANCE = SwipCollectorImpl.getInstance();

    public void setSwipConfiguration(SwipConfiguration configuration);

    public SwipConfiguration getSwipConfiguration();

    public void setSwipSourceFactory(SwipSourceFactory factory);

    public SwipSourceFactory getSwipSourceFactory();

    public void collectSwipValues() throws SwipException;
}
