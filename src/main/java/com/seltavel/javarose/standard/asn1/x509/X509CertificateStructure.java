/*
 * Wraps SpongyCastle's certificate structure; getInstance turns anything that
 * ASN1Sequence.getInstance accepts, such as DER bytes, into this subclass.
 */
package com.seltavel.javarose.standard.asn1.x509;

/** An X.509 certificate's ASN.1 structure (SpongyCastle's). */
public class X509CertificateStructure extends org.spongycastle.asn1.x509.X509CertificateStructure {
    public X509CertificateStructure(org.spongycastle.asn1.ASN1Sequence seq) {
        super(seq);
    }

    /**
     * Existing instances pass through unchanged; malformed input fails inside the sequence parsing
     * or the parent constructor.
     */
    public static X509CertificateStructure getInstance(Object obj) {
        if (obj instanceof X509CertificateStructure)
            return (X509CertificateStructure) obj;
        return new X509CertificateStructure(org.spongycastle.asn1.ASN1Sequence.getInstance(obj));
    }
}
