/*
 * SignerInfo whose getters return this package's IssuerAndSerialNumber and ASN1Set. getInstance
 * parses through SpongyCastle and rebuilds with all seven fields, so callers always receive this
 * class and its overridden getters. The getters also build new wrappers on every call, so two
 * calls never return the same object.
 */
package com.seltavel.javarose.standard.asn1.pkcs;

import com.seltavel.javarose.standard.asn1.ASN1Set;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;

/** A PKCS#7 SignerInfo (SpongyCastle's). */
public class SignerInfo extends org.spongycastle.asn1.pkcs.SignerInfo {
    public SignerInfo(ASN1Integer version, org.spongycastle.asn1.pkcs.IssuerAndSerialNumber issuerAndSerialNumber,
            AlgorithmIdentifier digestAlgorithm, org.spongycastle.asn1.ASN1Set authenticatedAttributes,
            AlgorithmIdentifier digestEncryptionAlgorithm, ASN1OctetString encryptedDigest,
            org.spongycastle.asn1.ASN1Set unauthenticatedAttributes) {
        super(version, issuerAndSerialNumber, digestAlgorithm, authenticatedAttributes, digestEncryptionAlgorithm,
                encryptedDigest, unauthenticatedAttributes);
    }

    public static SignerInfo getInstance(Object obj) {
        // An object already of this class is returned unchanged, with no parse.
        if (obj instanceof SignerInfo)
            return (SignerInfo) obj;
        org.spongycastle.asn1.pkcs.SignerInfo s = org.spongycastle.asn1.pkcs.SignerInfo.getInstance(obj);
        // The authenticated and unauthenticated attribute sets are optional and pass on as parsed,
        // possibly null.
        return new SignerInfo(s.getVersion(), s.getIssuerAndSerialNumber(), s.getDigestAlgorithm(),
                s.getAuthenticatedAttributes(), s.getDigestEncryptionAlgorithm(), s.getEncryptedDigest(),
                s.getUnauthenticatedAttributes());
    }

    @Override
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        org.spongycastle.asn1.pkcs.IssuerAndSerialNumber ias = super.getIssuerAndSerialNumber();
        // Rebuilt from the issuer name and the serial's value, so the result has the package's
        // getters.
        return new IssuerAndSerialNumber(ias.getName(), ias.getCertificateSerialNumber().getValue());
    }

    @Override
    public ASN1Set getAuthenticatedAttributes() {
        // ASN1Set.of keeps null for a signer with no authenticated attributes, so callers must
        // check before use.
        return ASN1Set.of(super.getAuthenticatedAttributes());
    }
}
