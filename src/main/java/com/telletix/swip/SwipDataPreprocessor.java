package com.telletix.swip;

/**
 * Optional: build() does not require it, so the getter may return null.
 */
public interface SwipDataPreprocessor {

    /**
     * Before SWIP data collection begins, this method is called to allow SWIP implementers
     * prepopulate SWIP classes with any required data to start SWIP data collection.
     * @throws SwipException
     */
    public void prepopulateSwipData() throws SwipException;
}
