/*
 * Picks a source implementation from an XML node's name. A node named Database in any letter case
 * yields a DatabaseQuerySource; every other name yields null, which callers must handle.
 */
package com.telletix.swip.impl;

import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipSource;
import com.telletix.swip.SwipSourceFactory;
import com.telletix.swip.sources.DatabaseQuerySource;

import org.w3c.dom.Node;

public class SwipSourceFactoryImpl implements SwipSourceFactory {

    @Override
    public SwipSource createSwipSource(final Node swipDefinition, final SwipConfiguration swipConfig) {
        if ("Database".equalsIgnoreCase(swipDefinition.getNodeName())) {
            return new DatabaseQuerySource(swipDefinition, swipConfig);
        }

        return null;
    }
}
