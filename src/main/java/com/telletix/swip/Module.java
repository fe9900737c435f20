/*
 * Holds a module's product short name, to which the collector appends ".xml" to load and download
 * that module's config file.
 */
package com.telletix.swip;

/**
 * A product module that takes part in SWIP; its config file is "<product short name>.xml".
 */
public class Module {

    private final String productShortName;

    public Module(final String productShortName) {
        this.productShortName = productShortName;
    }

    public String getProductShortName() {
        return this.productShortName;
    }
}
