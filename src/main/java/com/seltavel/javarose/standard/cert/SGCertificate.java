/*
 * Parses DER bytes once, at construction, and holds the resulting certificate structure, turning
 * parse failures into SGException.
 */
package com.seltavel.javarose.standard.cert;

import com.seltavel.javarose.SGException;
import com.seltavel.javarose.standard.asn1.x509.X509CertificateStructure;

/** An X.509 certificate read from DER. */
public class SGCertificate {
    private final X509CertificateStructure certificate;

    public SGCertificate(byte[] der) throws SGException {
        try {
            certificate = X509CertificateStructure.getInstance(der);
        } catch (RuntimeException e) {
            throw new SGException("bad certificate", e);
        }
    }

    public X509CertificateStructure getCertificate() {
        return certificate;
    }
}
