/*
 * Example host: does the host product's part and no more. It builds the SWIP configuration,
 * starts the service, waits for the first collection and upload, and stops the service.
 * Run (see README): mvn -q test-compile exec:java -Dexec.args="<server URL> <SWIP folder> <JDBC URL> <module>..."
 */
package example;

import com.telletix.swip.Module;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipException;
import com.telletix.swip.impl.SwipSettingsHelper;
import com.telletix.swip.impl.SwipSourceFactoryImpl;
import com.telletix.swip.service.SwipCollectorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class SwipExample {

    private SwipExample() {
    }

    public static void main(final String[] args) throws Exception {
        // The collector calls the postprocessor only after its zip file is on disk, so counting
        // this latch down tells the main thread that one collection pass has finished.
        final CountDownLatch collected = new CountDownLatch(1);
        // The first three arguments are the server URL, the SWIP folder and the JDBC URL, and each
        // further argument names one module. Five arguments give two modules. Exactly three give
        // an empty module list, which build rejects with a SwipException.
        final SwipConfiguration config = configure(args[0], args[1], args[2], Arrays.copyOfRange(args, 3, args.length))
                .withSwipPostprocessor(collected::countDown)
                .build();
        // The source factory turns each element of a module's config file into a source for the
        // collector.
        final SwipCollectorService service = SwipCollectorService.getInstance(new SwipSourceFactoryImpl(), config);
        service.start();
        // await returns false when the 60 seconds pass without a collection, so the else branch
        // reports the timeout instead of blocking for ever.
        if (collected.await(60, TimeUnit.SECONDS)) {
            // The uploader runs right after the collector and empties the Upload folder.
            final File uploadFolder = new File(new SwipSettingsHelper(config).getSwipUploadFolder());
            // Polls at most 100 times at 100 ms, so it waits about 10 seconds more at most, and it
            // stops early once the Upload folder is empty.
            for (int i = 0; i < 100 && uploadFolder.list().length > 0; i++) {
                Thread.sleep(100);
            }
            System.out.println("Collected; zips left in " + uploadFolder + ": " + uploadFolder.list().length);
        } else {
            System.out.println("No collection within 60 seconds, see the log");
        }
        // The service is stopped on both branches, whether or not a collection happened.
        service.stop();
    }

    /**
     * The host's configuration: not production, both servers on this machine, a new connection
     * to the host's database on each call, and the test CA as the only trusted CA.
     */
    public static SwipConfiguration.Builder configure(final String serverUrl, final String swipFolder,
            final String jdbcUrl, final String... moduleNames) {
        // The builder is returned unbuilt so that callers can still add or override settings: main
        // adds the postprocessor, and the tests change intervals, servers and flags.
        return SwipConfiguration.builder()
                .withProduction(false)
                .withUploadServer(serverUrl)
                .withDownloadServer(serverUrl)
                .withSwipFolder(swipFolder)
                .withCustomerId("example-customer")
                .withUserGuid("00000000-0000-0000-0000-000000000001")
                .withUserEmail("admin@example.com")
                .withRequestUserAgent("SWIP example host")
                .withModules(Arrays.stream(moduleNames).map(Module::new).collect(Collectors.toList()))
                .withDatabaseConnectionSupplier(() -> {
                    // Each call of the supplier opens a new connection, so every collection gets
                    // its own connection.
                    try {
                        return DriverManager.getConnection(jdbcUrl);
                    } catch (SQLException ex) {
                        // SwipException is unchecked, since trusting throws it without declaring
                        // it, so the lambda can wrap the checked SQLException.
                        throw new SwipException(ex);
                    }
                })
                .withPkixParametersSupplier(() -> trusting("stubs/keys/ca.cer"));
    }

    /**
     * Makes the one certificate read from the file the only trust anchor, with no name
     * constraints, so a certificate path is valid only if it chains to that CA.
     */
    public static PKIXParameters trusting(final String caCertificateFile) {
        // The relative path resolves against the process's working directory.
        try (InputStream in = new FileInputStream(caCertificateFile)) {
            final X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            final PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(ca, null)));
            // Turns off the default revocation checking, so validation needs no revocation data
            // for this CA.
            parameters.setRevocationEnabled(false);
            return parameters;
        } catch (IOException | GeneralSecurityException ex) {
            // A missing file, an unreadable certificate or a parameter error all surface as the
            // same unchecked SwipException.
            throw new SwipException(ex);
        }
    }
}
