package com.telletix.swip;

/**
 * With this interface, SWIP implementers can provide their own SWIP data collection source.
 */
public interface SwipSource {

    /**
     * @return the name of the source, for which this interface is implemented.
     */
    public String getSourceName();

    /**
     * @return the description of the source, for which is this interface is implemented.
     */
    public String getDescription();

    /**
     * @return the output uri to define the place where the SWIP files will be uploaded to.
     */
    public String getOutputUri();

    /**
     * @return SWIP configuration.
     */
    public SwipConfiguration getSwipConfiguration();

    /**
     * Collect SWIP data and return SWIP data objects to be sent.
     *
     * @return SWIP data to be sent
     * 
     * @throws SwipCollectionException an exception signalling that there was an error while SWIP data collection
     */
    public SwipData collectData() throws SwipCollectionException;
}
