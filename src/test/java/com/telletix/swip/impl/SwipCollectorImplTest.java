/*
 * Runs collection passes against the TestHost's server and database through the shared collector
 * instance, then opens the zips in the Upload folder to check their entries and CSV text. Other
 * tests show that no zip is written when opt-in is off or when the config file's signature fails
 * to validate. They also show that one validator can be reused, and that a kept config file is
 * used without a download when the download is not forced. Each test gets a fresh host and temp
 * folder.
 */
package com.telletix.swip.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.swip.SwipCollector;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipException;
import com.telletix.swip.TestHost;

import example.SwipExample;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

class SwipCollectorImplTest {

    @TempDir
    Path tempDir;

    private TestHost host;

    @BeforeEach
    void startHost() throws Exception {
        this.host = new TestHost(this.tempDir);
    }

    @AfterEach
    void stopHost() {
        this.host.close();
    }

    private static void collect(final SwipConfiguration config) {
        // The instance is shared and keeps its last settings, so both setters are called on every
        // run to keep one test's configuration out of the next.
        SwipCollector.INSTANCE.setSwipConfiguration(config);
        SwipCollector.INSTANCE.setSwipSourceFactory(new SwipSourceFactoryImpl());
        SwipCollector.INSTANCE.collectSwipValues();
    }

    private static Map<String, String> unzip(final File zip) throws Exception {
        // The TreeMap sorts the entry names, so the assertions do not depend on the order of the
        // entries in the zip.
        final Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private String signedConfigFile() throws Exception {
        // The signed copy is fetched from the server's Config path; the raw file in the server
        // folder has no signature, as the "is not signed" check shows.
        try (InputStream in = new URL(this.host.serverUrl + "Config/" + TestHost.MODULE + ".xml").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void keepConfigFile(final String content) throws Exception {
        // The collector reads from this folder when the download is not forced, as the last test
        // shows.
        final Path configFolder = Files.createDirectories(this.host.swipFolder.resolve("Config"));
        Files.writeString(configFolder.resolve(TestHost.MODULE + ".xml"), content);
    }

    @Test
    void collectsTheQueryResultsIntoOneZip() throws Exception {
        final List<String> calls = new ArrayList<>();
        collect(this.host.configure()
                .withCustomerId("c-7")
                .withSwipPreprocessor(() -> calls.add("pre"))
                .withSwipPostprocessor(() -> calls.add("post"))
                .build());

        // The preprocessor runs before the pass and the postprocessor after it, once each.
        assertEquals(List.of("pre", "post"), calls);
        final File[] zips = TestHost.list(this.host.uploadFolder);
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().matches("SwipData_.+\\.zip"));
        final Map<String, String> entries = unzip(zips[0]);
        assertEquals(List.of("ConfigList.csv", "Tickets.csv", "UserInfo.csv"), new ArrayList<>(entries.keySet()));
        // H2 reports the column names in upper case. The title with a comma is quoted, and the
        // NULL assignee becomes an empty last cell.
        assertEquals("TITLE,ASSIGNEE\r\n\"Crash, on start\",kim\r\nSlow search,\r\n", entries.get("Tickets.csv"));
        assertEquals("ConfigFile\r\nTracker.xml\r\n", entries.get("ConfigList.csv"));
        assertTrue(entries.get("UserInfo.csv").startsWith("CustomerId,UserGuid,UserEmail,Evaluation,InternalInstall\r\nc-7,"));
    }

    @Test
    void refusesToCollectWithoutOptInOrAValidSignature() throws Exception {
        // Opting out neither throws nor writes a zip.
        collect(this.host.configure().withOptIn(false).build());
        assertEquals(0, TestHost.list(this.host.uploadFolder).length);

        final SwipConfiguration untrusting = this.host.configure()
                .withPkixParametersSupplier(() -> SwipExample.trusting("stubs/keys/other-ca.cer"))
                .build();
        // The default configuration downloads a fresh signed file, so this failure comes from the
        // certificate path: the only trusted CA is a different one.
        assertTrue(assertThrows(SwipException.class, () -> collect(untrusting)).getMessage().startsWith("Certificate path validation failed"));
        assertEquals(0, TestHost.list(this.host.uploadFolder).length);

        // Editing the query after signing keeps the Signature element but breaks its match with
        // the content, which gives the plain validation failure. The download is not forced, so
        // the edited file is kept.
        keepConfigFile(signedConfigFile().replace("tickets", "secrets"));
        final SwipConfiguration notForced = this.host.configure().withConfigDownloadForced(false).build();
        assertEquals("Failed to validate config file signature.", assertThrows(SwipException.class, () -> collect(notForced)).getMessage());

        // The raw file has no Signature element, so the check for a signature fails before any
        // validation is tried.
        keepConfigFile(Files.readString(this.host.serverFolder.resolve(TestHost.MODULE + ".xml")));
        assertTrue(assertThrows(SwipException.class, () -> collect(notForced)).getMessage().endsWith("is not signed"));
        assertEquals(0, TestHost.list(this.host.uploadFolder).length);
    }

    @Test
    void oneValidatorChecksEachSignatureOnItsOwn() throws Exception {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        final Node signature = documentBuilderFactory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(signedConfigFile().getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        final XmlSignatureValidator validator = new XmlSignatureValidator();
        validator.validate(signature, SwipExample.trusting("stubs/keys/ca.cer"));
        // A second call with the same validator also passes, so each validate call checks its
        // signature on its own.
        validator.validate(signature, SwipExample.trusting("stubs/keys/ca.cer"));
    }

    @Test
    void usesTheConfigFileAlreadyThereWhenDownloadIsNotForced() throws Exception {
        keepConfigFile(signedConfigFile());
        // Nothing answers on this download server, so the run can only use the file kept.
        collect(this.host.configure().withConfigDownloadForced(false).withDownloadServer("http://127.0.0.1:1/swip/").build());
        // One zip shows that the kept file was parsed and validated with no download.
        assertEquals(1, TestHost.list(this.host.uploadFolder).length);
    }
}
