/*
 * Stand-in for the vendor's SWIP server, for the tests and the example; not the real server.
 * GET  /swip/Config/<name>  answers <folder>/<name>, signed as it is served (enveloped XML
 *                           signature, RSA-SHA256, with the test key in stubs/keys/signer.p12),
 *                           or 404 for a file that it doesn't have.
 * POST /swip/Upload.ashx    stores the body as a new file under <folder>/uploads/ and answers 200.
 * Run from the project folder: java stubs/SwipServer.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class SwipServer {

    private static final String CONFIG_PATH = "/swip/Config/";

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final PrivateKey signingKey;

    private final X509Certificate signingCertificate;

    private final Path folder;

    private SwipServer(final Path folder) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(new File("stubs/keys/signer.p12"), KEYSTORE_PASSWORD);
        this.signingKey = (PrivateKey) keyStore.getKey("signer", KEYSTORE_PASSWORD);
        this.signingCertificate = (X509Certificate) keyStore.getCertificate("signer");
        this.folder = folder;
    }

    public static void main(final String[] args) throws Exception {
        final HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("SWIP stand-in serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/swip/");
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 picks a free port.
     */
    public static HttpServer start(final int port, final Path folder) throws Exception {
        final SwipServer swipServer = new SwipServer(folder);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONFIG_PATH, swipServer::config);
        server.createContext("/swip/Upload.ashx", swipServer::upload);
        server.start();
        return server;
    }

    private void config(final HttpExchange exchange) throws IOException {
        final Path file = this.folder.resolve(exchange.getRequestURI().getPath().substring(CONFIG_PATH.length()));
        if (!"GET".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        try {
            answer(exchange, 200, sign(file));
        } catch (Exception ex) {
            answer(exchange, 500, ex.toString().getBytes());
        }
    }

    private void upload(final HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, new byte[0]);
            return;
        }
        final Path uploads = Files.createDirectories(this.folder.resolve("uploads"));
        try (InputStream body = exchange.getRequestBody()) {
            Files.write(Files.createTempFile(uploads, "upload-", ".zip"), body.readAllBytes());
        }
        answer(exchange, 200, new byte[0]);
    }

    private byte[] sign(final Path file) throws Exception {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        final Document document = documentBuilderFactory.newDocumentBuilder().parse(file.toFile());

        final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        final Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        final SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        final KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        final KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(this.signingCertificate))));
        factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(this.signingKey, document.getDocumentElement()));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    private static void answer(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
