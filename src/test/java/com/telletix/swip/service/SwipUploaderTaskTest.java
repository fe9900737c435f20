/*
 * Runs the uploader task directly against a TestHost whose upload folder starts with two one-byte
 * zips, and records each listener callback. Against a reachable server, one run must post both
 * zips, report one success and empty the folder. Against an unreachable or rejecting server, each
 * run must report one failure and keep both zips.
 */
package com.telletix.swip.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.swip.SwipException;
import com.telletix.swip.SwipTaskStatusListener;
import com.telletix.swip.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwipUploaderTaskTest {

    @TempDir
    Path tempDir;

    private TestHost host;

    /**
     * Holds callbacks in the order they fire: the string "success" for a success and the exception
     * itself for a failure, so a test can compare the list with List.of or cast an entry.
     */
    private final List<Object> outcomes = new ArrayList<>();

    @BeforeEach
    void startHostWithTwoZips() throws Exception {
        this.host = new TestHost(this.tempDir);
        Files.createDirectories(this.host.uploadFolder);
        Files.write(this.host.uploadFolder.resolve("SwipData_1.zip"), new byte[] { 1 });
        Files.write(this.host.uploadFolder.resolve("SwipData_2.zip"), new byte[] { 2 });
    }

    @AfterEach
    void stopHost() {
        this.host.close();
    }

    /**
     * Only the upload server differs from the host's configuration. run() executes on the test
     * thread, so outcomes is complete when this returns.
     */
    private void upload(final String uploadServer) {
        final SwipUploaderTask task = new SwipUploaderTask(this.host.configure().withUploadServer(uploadServer).build());
        task.registerStatusListener(new SwipTaskStatusListener() {
            @Override
            public void taskSucceeded(final SwipStatusTask statusTask) {
                SwipUploaderTaskTest.this.outcomes.add("success");
            }

            @Override
            public void taskFailed(final SwipStatusTask statusTask, final Exception exception) {
                SwipUploaderTaskTest.this.outcomes.add(exception);
            }
        });
        task.run();
    }

    @Test
    void postsEveryZipAndDeletesIt() {
        upload(this.host.serverUrl);

        assertEquals(List.of("success"), this.outcomes);
        assertEquals(2, TestHost.list(this.host.serverUploads).length);
        assertEquals(0, TestHost.list(this.host.uploadFolder).length);
    }

    @Test
    void keepsTheZipsWhenTheServerDoesNotTakeThem() {
        // Nothing is expected to listen on loopback port 1, so the connection fails, and the
        // failure message must name the full Upload.ashx address built from this base.
        upload("http://127.0.0.1:1/swip/");
        // The extra path segment sends the post to an address the server does not handle, so this
        // run should fail with a message ending in status 404.
        upload(this.host.serverUrl + "missing/");

        assertEquals(2, this.outcomes.size());
        assertTrue(((SwipException) this.outcomes.get(0)).getMessage().contains("http://127.0.0.1:1/swip/Upload.ashx"));
        assertTrue(((SwipException) this.outcomes.get(1)).getMessage().endsWith("status 404"));
        // Both zips survive two failed runs, so a zip is removed only after an accepted post.
        assertEquals(2, TestHost.list(this.host.uploadFolder).length);
        assertEquals(0, TestHost.list(this.host.serverUploads).length);
    }
}
