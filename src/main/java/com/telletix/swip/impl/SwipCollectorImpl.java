/*
 * Runs one collection pass. For each configured module it loads that module's XML config file and
 * checks its signature, asks the source factory for a source for each child element, and writes
 * each source's table as a UTF-8 CSV entry of an in-memory zip. Two fixed entries follow, the
 * config file list and the user info, and then the zip is written under a time-stamped name in the
 * Upload folder. A single shared instance keeps the configuration and the factory, so both setters
 * must be called before collectSwipValues. The optional preprocessor runs before the pass, and the
 * postprocessor runs only once the zip file is on disk.
 */
package com.telletix.swip.impl;

import com.telletix.swip.Module;
import com.telletix.swip.SwipCollector;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipData;
import com.telletix.swip.SwipException;
import com.telletix.swip.SwipSource;
import com.telletix.swip.SwipSourceFactory;
import com.telletix.swip.sources.ConfigFileSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Collects the SWIP data of every module into one zip in the Upload folder. The configuration and
 * the source factory are set on the caller's thread and read on the scheduler's.
 */
public class SwipCollectorImpl implements SwipCollector {

    private static final Logger logger = LoggerFactory.getLogger(SwipCollectorImpl.class);

    private static final SwipCollectorImpl INSTANCE = new SwipCollectorImpl();

    /**
     * The fields are volatile, so a value set on the host's thread is seen by the scheduler's
     * thread without locking.
     */
    private volatile SwipConfiguration swipConfiguration;

    private volatile SwipSourceFactory swipSourceFactory;

    private SwipCollectorImpl() {
    }

    public static SwipCollectorImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void setSwipConfiguration(final SwipConfiguration configuration) {
        this.swipConfiguration = configuration;
    }

    @Override
    public SwipConfiguration getSwipConfiguration() {
        return this.swipConfiguration;
    }

    @Override
    public void setSwipSourceFactory(final SwipSourceFactory factory) {
        this.swipSourceFactory = factory;
    }

    @Override
    public SwipSourceFactory getSwipSourceFactory() {
        return this.swipSourceFactory;
    }

    /**
     * The zip is built in memory and written only at the end, so a failure on the way leaves no
     * zip behind.
     */
    @Override
    public void collectSwipValues() throws SwipException {
        // Both fields are read once into locals, so a setter called during a run cannot mix two
        // configurations in one pass.
        final SwipConfiguration swipConfig = this.swipConfiguration;
        final SwipSourceFactory sourceFactory = this.swipSourceFactory;
        // When not opted in, the method returns before the preprocessor, so neither processor runs
        // and no zip is written.
        if (!swipConfig.isOptIn()) {
            logger.info("SWIP is not opted in, nothing is collected");
            return;
        }
        if (swipConfig.getSwipPreprocessor() != null) {
            swipConfig.getSwipPreprocessor().prepopulateSwipData();
        }
        final SwipSettingsHelper settings = new SwipSettingsHelper(swipConfig);
        final ByteArrayOutputStream zipContent = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipContent)) {
            for (final Module module : swipConfig.getModules()) {
                final Element root = loadConfigFile(module.getProductShortName() + ".xml", settings);
                // Only the root's direct children are visited. Text, comments and the Signature
                // element are skipped, so whitespace between elements never reaches the factory.
                for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (!(node instanceof Element) || isSignature(node)) {
                        continue;
                    }
                    final SwipSource source = sourceFactory.createSwipSource(node, swipConfig);
                    // An element for which the factory returns null is logged and skipped; the
                    // pass goes on.
                    if (source == null) {
                        logger.warn("No SWIP source for element {}, skipped", node.getNodeName());
                        continue;
                    }
                    // A null table only skips this entry, but an exception from collectData
                    // propagates and aborts the whole pass with no zip written.
                    final SwipData data = source.collectData();
                    if (data == null) {
                        logger.warn("Source {} returned no data, skipped", source.getOutputUri());
                        continue;
                    }
                    // The output URI becomes the entry name. Two sources with the same URI make
                    // putNextEntry throw a ZipException, which ends the pass as a SwipException.
                    writeCsv(zip, source.getOutputUri(), data);
                }
            }
            // Created directly with no element, after all modules are done. In the tests its entry
            // is ConfigList.csv, which lists Tracker.xml.
            final ConfigFileSource configFileSource = new ConfigFileSource(null, swipConfig);
            writeCsv(zip, configFileSource.getOutputUri(), configFileSource.collectData());
            writeCsv(zip, "UserInfo.csv", getUserInfo(swipConfig, settings));
        } catch (IOException ex) {
            throw new SwipException("Failed to zip SWIP data", ex);
        }
        final Path zipFile = Paths.get(settings.getSwipUploadFolder(), "SwipData_" + settings.getCurrentGMTTime(null) + ".zip");
        try {
            // Creating the folder here lets the first run succeed when the Upload folder does not
            // exist yet.
            Files.createDirectories(zipFile.getParent());
            Files.write(zipFile, zipContent.toByteArray());
        } catch (IOException ex) {
            throw new SwipException("Failed to write " + zipFile, ex);
        }
        logger.info("SWIP data written to {}", zipFile);
        // The postprocessor runs only after the write succeeded, which the example's latch relies
        // on.
        if (swipConfig.getSwipPostprocessor() != null) {
            swipConfig.getSwipPostprocessor().postPopulateSwipData();
        }
    }

    /**
     * Downloads the module's config file when forced or missing, and returns its root element once
     * its signature is valid.
     */
    private Element loadConfigFile(final String fileName, final SwipSettingsHelper settings) throws SwipException {
        final SwipConfiguration swipConfig = settings.getSwipConfiguration();
        final File configFile = new File(settings.getSwipConfigFolder(), fileName);
        // A download happens when it is forced or when no file is kept. When it is not forced and
        // a file exists, the kept file is used even if the server cannot be reached.
        if (swipConfig.isConfigDownloadForced() || !configFile.isFile()) {
            ImprovementServerHelper.downloadConfigFile(fileName, settings);
        }
        final Document document;
        try {
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for both getElementsByTagNameNS and isSignature:
            // without it, the nodes carry no namespace URI, no Signature would be found, and every
            // file would be rejected as unsigned.
            documentBuilderFactory.setNamespaceAware(true);
            document = documentBuilderFactory.newDocumentBuilder().parse(configFile);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new SwipException("Failed to read config file " + configFile, ex);
        }
        // The whole document is searched, and only the first Signature found is validated.
        final NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            throw new SwipException("Config file " + configFile + " is not signed");
        }
        // validate throws on a bad signature or an untrusted certificate path, so the root is
        // returned only after the check passes.
        new XmlSignatureValidator().validate(signatures.item(0), swipConfig.getPkixParameters());
        return document.getDocumentElement();
    }

    private static boolean isSignature(final Node node) {
        // Matching by namespace and local name accepts the signature element under any prefix.
        return XMLSignature.XMLNS.equals(node.getNamespaceURI()) && "Signature".equals(node.getLocalName());
    }

    /**
     * Tells the server whose data it gets.
     */
    private static SwipData getUserInfo(final SwipConfiguration swipConfig, final SwipSettingsHelper settings) {
        final SwipData userInfo = new SwipData();
        // The column order is fixed, and String.valueOf writes the two flags as "true" or "false".
        userInfo.setColumnNames(new String[] { "CustomerId", "UserGuid", "UserEmail", "Evaluation", "InternalInstall" });
        userInfo.addRow(new String[] { swipConfig.getCustomerId(), swipConfig.getUserGuid(), swipConfig.getUserEmail(),
                String.valueOf(swipConfig.isEvaluation()), String.valueOf(settings.isInternalInstall()) });
        return userInfo;
    }

    /**
     * UTF-8 CSV: column names first, then a line per row.
     */
    private static void writeCsv(final ZipOutputStream zip, final String name, final SwipData data) throws IOException {
        final StringBuilder csv = new StringBuilder();
        // The column names are quoted by the same rules as the cells.
        appendCsvLine(csv, data.getColumnNames());
        for (final String[] row : data.getRows()) {
            appendCsvLine(csv, row);
        }
        zip.putNextEntry(new ZipEntry(name));
        zip.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * A null cell is empty; a field with a comma, a double quote or a line break is quoted, with
     * its quotes doubled.
     */
    private static void appendCsvLine(final StringBuilder csv, final String[] fields) {
        // Tracing the test rows: {"Crash, on start", "kim"} gives "Crash, on start" in double
        // quotes followed by ,kim and CRLF, and {"Slow search", null} gives Slow search, followed
        // by CRLF.
        for (int i = 0; i < fields.length; i++) {
            final String field = fields[i] == null ? "" : fields[i];
            if (i > 0) {
                csv.append(',');
            }
            if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
                // A field such as say "hi" is written as "say ""hi""", that is, wrapped in quotes
                // with each inner quote doubled.
                csv.append('"').append(field.replace("\"", "\"\"")).append('"');
            } else {
                csv.append(field);
            }
        }
        // Every line ends with CRLF, the last one included.
        csv.append("\r\n");
    }
}
