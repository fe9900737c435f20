/*
 * Sets up what the collector tests need around the library. It starts a local HTTP server on a
 * free port with one module's unsigned config file in its folder, fills an in-memory H2 database
 * with a tickets table, and provides the example host's configuration pointed at both. The tests
 * build on configure() and inspect the folders exposed as fields. close stops the server.
 */
package com.telletix.swip;

import com.sun.net.httpserver.HttpServer;
import com.telletix.swip.service.SwipCollectorService;

import example.SwipExample;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import stubs.SwipServer;

/**
 * Test helper: the stand-in SWIP server serving one module's config file, the host's H2 database,
 * and the host's configuration as the example builds it.
 */
public final class TestHost implements AutoCloseable {

    public static final String MODULE = "Tracker";

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the table created in the constructor still exists when the collector opens its own
     * connection.
     */
    private static final String JDBC_URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";

    /**
     * There is one Database element, whose query yields the Tickets.csv entry, and one element
     * named Unknown. The collector test expects the zip to hold no entry for the second.
     */
    private static final String CONFIG_FILE = "<SwipConfig>\n"
            + "  <Database Description=\"Tickets\" OutputFile=\"Tickets.csv\">SELECT title, assignee FROM tickets ORDER BY id;</Database>\n"
            + "  <Unknown/>\n"
            + "</SwipConfig>\n";

    public final Path serverFolder;

    public final Path swipFolder;

    /** Where the collector writes its zips. */
    public final Path uploadFolder;

    /** Where the stand-in keeps what it received. */
    public final Path serverUploads;

    public final String serverUrl;

    private final HttpServer server;

    public TestHost(final Path tempDir) throws Exception {
        this.serverFolder = Files.createDirectories(tempDir.resolve("server"));
        this.swipFolder = tempDir.resolve("swip");
        this.uploadFolder = this.swipFolder.resolve("Upload");
        this.serverUploads = this.serverFolder.resolve("uploads");
        Files.writeString(this.serverFolder.resolve(MODULE + ".xml"), CONFIG_FILE);
        // Port 0 lets the system pick a free port, and serverUrl reads back the port actually
        // bound.
        this.server = SwipServer.start(0, this.serverFolder);
        this.serverUrl = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/swip/";
        // The named in-memory database lives on across tests in the same JVM, so the table is
        // dropped first and every host starts from the same two rows.
        try (Connection connection = DriverManager.getConnection(JDBC_URL); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS tickets");
            statement.execute("CREATE TABLE tickets (id INT, title VARCHAR(100), assignee VARCHAR(50))");
            // Row 1's title contains a comma, and row 2's assignee is NULL, which covers CSV
            // quoting and the empty cell.
            statement.execute("INSERT INTO tickets VALUES (1, 'Crash, on start', 'kim'), (2, 'Slow search', NULL)");
        }
    }

    public SwipConfiguration.Builder configure() {
        // Only the one module is configured, so every collection reads just this config file.
        return SwipExample.configure(this.serverUrl, this.swipFolder.toString(), JDBC_URL, MODULE);
    }

    /**
     * The files in the folder; none when it is missing.
     */
    public static File[] list(final Path folder) {
        final File[] files = folder.toFile().listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * The scheduler that SwipCollectorService picked; it has no getter.
     */
    public static SwipScheduler scheduler() throws ReflectiveOperationException {
        // This depends on SwipCollectorService keeping its scheduler in a static field with
        // exactly this name; renaming the field breaks these tests.
        final Field field = SwipCollectorService.class.getDeclaredField("swipScheduler");
        field.setAccessible(true);
        // The field is static, so no instance is passed.
        return (SwipScheduler) field.get(null);
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
