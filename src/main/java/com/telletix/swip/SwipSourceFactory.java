package com.telletix.swip;

import org.w3c.dom.Node;

/*
 * With this interface, SWIP implementers can provide their own factory of SwipSource instances.
 */
public interface SwipSourceFactory {
    /**
     * Create a SwipSource instance based on the given Node with the SWIP source definition loaded from the SWIP file
     * loaded by the SWIP service.
     * 
     * @param node                node with the SWIP source definition whose {@link SwipSource} instance should be created
     * @param swipConfiguration   SWIP configuration providing all essential parameters for the SWIP service
     *
     * @return a {@link SwipSource} instance
     * 
     * @throws SwipException
     */
    public SwipSource createSwipSource(final Node node, final SwipConfiguration swipConfiguration) throws SwipException;
}
