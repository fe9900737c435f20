/*
 * Starts the collector service on a TestHost, waits for the server to receive an upload, then
 * stops it. It checks that the scheduler stopped, that exactly one zip reached the server, and
 * that nothing is left in the local upload folder.
 */
package com.telletix.swip.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.swip.TestHost;
import com.telletix.swip.impl.SwipSourceFactoryImpl;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwipCollectorServiceTest {

    @TempDir
    Path tempDir;

    @Test
    void collectsAndUploadsUntilStopped() throws Exception {
        try (TestHost host = new TestHost(this.tempDir)) {
            final SwipCollectorService service = SwipCollectorService.getInstance(new SwipSourceFactoryImpl(), host.configure().build());
            service.start();
            // Polls at most 100 times at 100 ms, about ten seconds, and stops early once an upload
            // appears. If none arrives, the loop still ends and the assertions below fail.
            for (int i = 0; i < 100 && TestHost.list(host.serverUploads).length == 0; i++) {
                Thread.sleep(100);
            }
            service.stop();

            assertTrue(TestHost.scheduler().isStopped());
            assertEquals(1, TestHost.list(host.serverUploads).length);
            assertEquals(0, TestHost.list(host.uploadFolder).length);
        }
    }
}
