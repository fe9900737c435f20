package com.telletix.swip;

/**
 * Optional: build() accepts a configuration without one and leaves the getter returning null.
 */
public interface SwipDataPostprocessor {

    /**
     * After SWIP data are collected, this method is called to allow SWIP implementers
     * perform any processing on these data that was not possible before SwipCollector
     * started collecting SWIP data.
     * @throws SwipException
     */
    public void postPopulateSwipData() throws SwipException;
}
