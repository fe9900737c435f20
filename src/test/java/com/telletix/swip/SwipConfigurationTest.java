/*
 * Checks the rules of SwipConfiguration.Builder. build rejects a configuration that lacks a
 * connection supplier, a PKIX parameters supplier or at least one module, and the multiplication
 * setter rejects zero at once. The tests also check the server and interval defaults that build
 * fills in, which depend on the production flag, and that values set explicitly are kept.
 */
package com.telletix.swip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class SwipConfigurationTest {

    /**
     * This is the smallest builder that builds. Each assertion removes one piece, so any throw is
     * caused by that piece alone. Suppliers that return null pass, which shows that build checks
     * only that the suppliers are present.
     */
    private static SwipConfiguration.Builder complete() {
        return SwipConfiguration.builder()
                .withDatabaseConnectionSupplier(() -> null)
                .withPkixParametersSupplier(() -> null)
                .withModules(List.of(new Module("Tracker")));
    }

    @Test
    void rejectsAnIncompleteConfiguration() {
        assertThrows(SwipException.class, () -> complete().withDatabaseConnectionSupplier(null).build());
        assertThrows(SwipException.class, () -> complete().withPkixParametersSupplier(null).build());
        assertThrows(SwipException.class, () -> complete().withModules(null).build());
        assertThrows(SwipException.class, () -> complete().withModules(List.of()).build());
        // This throws from the setter itself, before build, and as an IllegalArgumentException
        // rather than a SwipException.
        assertThrows(IllegalArgumentException.class, () -> complete().withThrottledCollectionIntervalMultiplication(0));
    }

    @Test
    void fillsInServersAndIntervalsThatAreNotSet() {
        // A non-production configuration uses the same server for upload and download, collects
        // daily (86400 s) and retries uploads every 12 hours (43200 s).
        final SwipConfiguration staging = complete().withProduction(false).withEvaluation(true).build();
        assertEquals("http://203.0.113.54/swip/", staging.getUploadServer());
        assertEquals("http://203.0.113.54/swip/", staging.getDownloadServer());
        assertEquals(86400, staging.getCollectionInterval());
        assertEquals(43200, staging.getUploadRetryInterval());

        final SwipConfiguration production = complete().withProduction(true).withEvaluation(false).build();
        assertEquals("https://api.vendor.example/swip/", production.getUploadServer());
        assertEquals("https://downloads.vendor.example/swip/", production.getDownloadServer());
        // A production configuration has separate upload and download servers, collects weekly and
        // retries uploads hourly.
        assertEquals(604800, production.getCollectionInterval());
        assertEquals(3600, production.getUploadRetryInterval());

        // Values set on the builder win over the defaults, and setting only the upload server
        // keeps it as given.
        final SwipConfiguration explicit = complete().withUploadServer("http://127.0.0.1/up/").withCollectionInterval(60).build();
        assertEquals("http://127.0.0.1/up/", explicit.getUploadServer());
        assertEquals(60, explicit.getCollectionInterval());
    }
}
