/*
 * Verifies an XML digital signature and the certificates that made it. During core validation, the
 * key selector collects the X509 certificates from the signature's KeyInfo into the shared
 * certificates list and supplies the first one's public key. Once the signature holds, that first
 * certificate must have a matching CN and the digitalSignature key-usage bit. The whole list must
 * then pass PKIX path validation with the caller's parameters. Every failure reaches the caller as
 * SwipException. Because the list is instance state, cleared at the start of each call, one
 * instance handles one validation at a time.
 */
package com.telletix.swip.impl;

import com.telletix.swip.SwipException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class XmlSignatureValidator {

    private static final Logger logger = LoggerFactory.getLogger(XmlSignatureValidator.class);
    /**
     * Lowercase prefix that a subject CN must begin with.
     */
    private static final String TELLETIX_CN = "telletix worldwide";

    /**
     * Filled by the key selector during signature.validate, then read by the CN, key-usage and
     * path checks.
     */
    private final List<X509Certificate> certificates = new ArrayList<>();

    public void validate(final Node signatureNode, final PKIXParameters pkixParameters) throws SwipException {
        logger.trace("validate(signatureNode=[{}])", signatureNode);
        try {
            // Clearing first keeps certificates from an earlier call out of this call's path.
            certificates.clear();

            final XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM");

            // The selector runs only when the signature is validated below; that is when the
            // certificates list is filled.
            final DOMValidateContext valContext = new DOMValidateContext(new GetFirstX509KeySelector(), signatureNode);
            final XMLSignature signature = xmlSignatureFactory.unmarshalXMLSignature(valContext);

            // Core validation checks the SignatureValue and every Reference digest; the checks
            // inside this block only log which part failed before throwing.
            if (!signature.validate(valContext)) {
                logger.debug("Signature failed core validation");
                boolean signatureValidationStatus = signature.getSignatureValue().validate(valContext);
                logger.debug("signature validation status: {}", signatureValidationStatus);
                if (!signatureValidationStatus) {
                    // Logs each reference's own digest result, numbered from 0, to show which one
                    // differs.
                    Iterator<Reference> i = signature.getSignedInfo().getReferences().iterator();
                    for (int j = 0; i.hasNext(); j++) {
                        boolean refValid = i.next().validate(valContext);
                        logger.debug("ref[{}] validity status: {}", j, refValid);
                    }
                }
                throw new SwipException("Failed to validate config file signature.");
            }
            logger.debug("Signature passed core validation");
            // Index 0 is the certificate whose public key the selector supplied for verifying the
            // signature.
            final X509Certificate certificate = certificates.get(0);

            validateCertificateCn(certificate);
            validateCertificateKeyUsage(certificate);
            validateCertificatePath(pkixParameters);
        } catch (MarshalException | XMLSignatureException ex) {
            throw new SwipException("Failed to validate config file signature.", ex);
        }
    }


    private void validateCertificateCn(final X509Certificate certificate) throws SwipException {
        logger.trace("validateCertificateCn()");
        try {
            // The RFC 2253 form from getName writes known attribute types in upper case, so the
            // exact "CN" match below finds them; a CN equal to the prefix plus " Ltd", in any
            // letter case, passes, while one with a leading space does not.
            final String dn = certificate.getSubjectX500Principal().getName();
            LdapName ldapDN = new LdapName(dn);
            for (Rdn rdn : ldapDN.getRdns()) {
                // Locale.ROOT keeps lowercasing the same under every default locale.
                if ("CN".equals(rdn.getType())) {
                    // Any CN in the subject whose lowercase value starts with TELLETIX_CN is
                    // accepted. Locale.ROOT keeps the lowercasing the same on every default
                    // locale.
                    if (rdn.getValue().toString().toLowerCase(Locale.ROOT).startsWith(TELLETIX_CN)) {
                        return;
                    }
                }
            }
            throw new SwipException("Failed to validate certificate CN. No entry for TelleTix found.");
        } catch (InvalidNameException ex) {
            throw new SwipException("Failed to validate certificate CN.", ex);
        }
    }


    private void validateCertificateKeyUsage(final X509Certificate certificate) throws SwipException {
        logger.trace("validateCertificateKeyUsage()");
        // Index 0 of the key-usage array is the X.509 digitalSignature bit; getKeyUsage gives null
        // when the extension is absent, so the certificate must carry it.
        if (!certificate.getKeyUsage()[0]) { //digitalSignature(0)
            throw new SwipException("Provided certificate is not to be used for digital signature.");
        }
    }


    private void validateCertificatePath(final PKIXParameters pkixParameters) throws SwipException {
        logger.trace("validateCertificatePath()");
        try {
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            // The path keeps list order, so the signer at index 0 comes first; the index in a
            // CertPathValidatorException counts in this same order.
            final CertPath certPath = certificateFactory.generateCertPath(certificates);

            final CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
            // Throws on any failure; the trust anchors and any revocation checker come from the
            // caller's parameters.
            certPathValidator.validate(certPath, pkixParameters);
            // Under a soft-fail revocation option, an unavailable revocation status does not fail
            // validation; such cases are only logged here.
            logSoftFailExceptions(pkixParameters);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Cannot create certificate path validator.", ex);
            throw new SwipException("Cannot create certificate path validator.", ex);
        } catch (InvalidAlgorithmParameterException | CertificateException ex) {
            logger.error("Certificate path validation failed.", ex);
            throw new SwipException("Certificate path validation failed.", ex);
        } catch (CertPathValidatorException ex) {
            logger.error("Certificate path validation failed on certificate with index {}.", ex.getIndex(), ex);
            throw new SwipException("Certificate path validation failed on certificate with index " + ex.getIndex(), ex);
        }
    }

    private void logSoftFailExceptions(final PKIXParameters pkixParameters) {
        for (final CertPathValidatorException e : getSoftFailExceptions(pkixParameters)) {
            logger.warn("Soft fail during revocation check of certificate at index {}, reason: {}", e.getIndex(), e.getReason());
            logger.debug("Soft fail during revocation check of certificate", e);
        }
    }

    private List<CertPathValidatorException> getSoftFailExceptions(final PKIXParameters pkixParameters) {
        // Only the first PKIXRevocationChecker found is consulted, and its list holds what was
        // ignored during the latest validation.
        for (final PKIXCertPathChecker certPathChecker : pkixParameters.getCertPathCheckers()) {
            if (certPathChecker instanceof PKIXRevocationChecker) {
                return ((PKIXRevocationChecker) certPathChecker).getSoftFailExceptions();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Ignores purpose and algorithm. It stops at the first X509Data in KeyInfo, appends all of
     * that entry's certificates to the shared list, and returns the key of the list's first entry.
     * Other KeyInfo content is skipped, and a KeyInfo with no X509Data ends validation with an
     * exception.
     */
    private class GetFirstX509KeySelector extends KeySelector {
        @Override
        public KeySelectorResult select(final KeyInfo keyInfo, final Purpose purpose, AlgorithmMethod method,
                                        final XMLCryptoContext context) throws KeySelectorException {
            logger.trace("select(keyInfo=[{}], purpose=[{}], method=[{}], context=[{}])", keyInfo, purpose, method, context);
            final List<XMLStructure> content = keyInfo.getContent();
            for (final XMLStructure info : content) {
                if (!(info instanceof X509Data)) {
                    continue;
                }
                ((X509Data) info).getContent().stream()
                        .filter(X509Certificate.class::isInstance)
                        .forEach(cert -> certificates.add((X509Certificate) cert));
                // KeySelectorResult has a single method, so this lambda supplies getKey, reading
                // the key when it is asked for.
                return () -> certificates.get(0).getPublicKey();
            }
            throw new KeySelectorException("No key with compatible algorithm found.");
        }
    }
}
