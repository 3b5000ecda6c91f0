/*
 * Parses a DER certificate once, in the constructor, into protected fields that KSX509Util and its
 * subclasses read directly. Issuer and subject are kept twice: as KSX501Name attributes for
 * display and as their DER for comparison. The constructor runs its steps in order, and any
 * IOException or RuntimeException from SpongyCastle at any step becomes a single RSKSWException
 * with ERR_BAD_CERTIFICATE, so a caller never receives a half-filled object. The no-argument
 * constructor leaves every field null except an empty extension holder.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWDefine;
import com.dalleria.ksw.RSKSWException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.PolicyInformation;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An X.509 certificate parsed from DER into the raw fields KSX509Util reads. The ASN.1 work is
 * SpongyCastle's.
 */
public class KSX509 {
    protected int version;
    protected byte[] serialNumberByte;
    protected BigInteger serialNumber;
    protected byte[] serialNumberDer;
    /** "sha1RSA", "sha256RSA", ... or the dotted OID of another algorithm. */
    protected String signatureAlgorithm;
    /** The UTCTime (13 characters) or GeneralizedTime (15 characters) text as stored. */
    protected byte[] notBefore;
    protected byte[] notAfter;
    protected KSX501Name issuer;
    protected KSX501Name subject;
    protected byte[] issuerDer;
    protected byte[] subjectDer;
    /** The PKCS#1 RSAPublicKey bytes of the subject's key. */
    protected byte[] subjectPublicKey;
    protected KSExtension extension = new KSExtension();

    /** The extensions KSX509Util reads. */
    public static class KSExtension {
        public KSCertificatePolicies certificatePolicies;
        /** The DER of the subjectAltName extension's GeneralNames. */
        public byte[] subjectAltName;
    }

    public static class KSCertificatePolicies {
        /** The content bytes of the first policy's OID (without tag and length). */
        public byte[] policyIdentifier;
    }

    public KSX509() {
    }

    public KSX509(byte[] certDer) throws RSKSWException {
        try {
            Certificate cert = Certificate.getInstance(certDer);
            // getVersionNumber gives the version as SpongyCastle counts it (3 for a v3
            // certificate), not the zero-based DER integer.
            version = cert.getVersionNumber();
            serialNumber = cert.getSerialNumber().getValue();
            // toByteArray gives the two's-complement form, so a serial whose top bit is set gains
            // a leading zero byte; serialNumberDer below holds the same content with the INTEGER
            // tag and length in front.
            serialNumberByte = serialNumber.toByteArray();
            serialNumberDer = cert.getSerialNumber().getEncoded();
            signatureAlgorithm = algorithmName(cert.getSignatureAlgorithm().getAlgorithm());
            // The time element is re-encoded and stripped to its text: a UTCTime encodes as tag,
            // length 13 and 13 characters, so content() returns those 13 bytes.
            notBefore = content(cert.getStartDate().toASN1Primitive().getEncoded());
            notAfter = content(cert.getEndDate().toASN1Primitive().getEncoded());
            issuer = toName(cert.getIssuer());
            subject = toName(cert.getSubject());
            issuerDer = cert.getIssuer().getEncoded();
            subjectDer = cert.getSubject().getEncoded();
            subjectPublicKey = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();

            // Null when the certificate carries no extensions (a v1 certificate, for one); both
            // extension fields then stay null.
            Extensions extensions = cert.getTBSCertificate().getExtensions();
            if (extensions != null) {
                Extension policies = extensions.getExtension(Extension.certificatePolicies);
                if (policies != null) {
                    // Only the first PolicyInformation is kept; an empty policies sequence makes
                    // getObjectAt throw, which the catch turns into ERR_BAD_CERTIFICATE.
                    PolicyInformation first = PolicyInformation.getInstance(
                            org.spongycastle.asn1.ASN1Sequence.getInstance(policies.getParsedValue()).getObjectAt(0));
                    extension.certificatePolicies = new KSCertificatePolicies();
                    // content() drops the OBJECT IDENTIFIER tag and length byte, leaving the
                    // encoded arcs that the field's comment describes.
                    extension.certificatePolicies.policyIdentifier = content(first.getPolicyIdentifier().getEncoded());
                }
                Extension altName = extensions.getExtension(Extension.subjectAlternativeName);
                if (altName != null)
                    extension.subjectAltName = altName.getExtnValue().getOctets();
            }
        } catch (IOException | RuntimeException e) {
            // The cause is not kept, so every parse failure looks the same to the caller.
            throw new RSKSWException(RSKSWDefine.ERR_BAD_CERTIFICATE, "bad certificate");
        }
    }

    /**
     * Maps the four RSA-with-SHA OIDs to short names; any other algorithm, including RSA-PSS or
     * ECDSA, keeps its dotted OID text.
     */
    private static String algorithmName(ASN1ObjectIdentifier oid) {
        switch (oid.getId()) {
            case "1.2.840.113549.1.1.5": return "sha1RSA";
            case "1.2.840.113549.1.1.11": return "sha256RSA";
            case "1.2.840.113549.1.1.12": return "sha384RSA";
            case "1.2.840.113549.1.1.13": return "sha512RSA";
            default: return oid.getId();
        }
    }

    /** The content octets of a short DER element (tag, one length byte, content). */
    private static byte[] content(byte[] der) {
        return Arrays.copyOfRange(der, 2, der.length);
    }

    /**
     * Walks every RDN, including multi-valued ones; a repeated CN, O, C, L or ST keeps only its
     * last value, OUs are all collected in the order met, and attribute types not listed here are
     * dropped.
     */
    private static KSX501Name toName(X500Name x500) {
        KSX501Name name = new KSX501Name();
        List<byte[]> ous = new ArrayList<byte[]>();
        for (RDN rdn : x500.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                byte[] value = text(atv.getValue());
                ASN1ObjectIdentifier type = atv.getType();
                if (type.equals(BCStyle.CN)) name.cn = value;
                else if (type.equals(BCStyle.O)) name.o = value;
                else if (type.equals(BCStyle.C)) name.c = value;
                else if (type.equals(BCStyle.L)) name.l = value;
                else if (type.equals(BCStyle.ST)) name.st = value;
                else if (type.equals(BCStyle.OU)) ous.add(value);
            }
        }
        // With no OU the array is empty rather than null, so callers can loop over it without a
        // check.
        name.ou = ous.toArray(new byte[0][]);
        name.ouCount = name.ou.length;
        return name;
    }

    /**
     * String types give their decoded text through getString; any other value falls back to its
     * toString form before UTF-8 encoding.
     */
    private static byte[] text(ASN1Encodable value) {
        String s = value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
