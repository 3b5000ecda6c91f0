/*
 * Wraps SpongyCastle's algorithm identifier so that parsing yields this subclass and the algorithm
 * comes back as this project's object identifier type.
 */
package com.seltavel.javarose.standard.asn1.x509;

import com.seltavel.javarose.standard.asn1.ASN1ObjectIdentifier;

import org.spongycastle.asn1.ASN1Encodable;

/** An algorithm and its parameters (SpongyCastle's AlgorithmIdentifier). */
public class AlgorithmIdentifier extends org.spongycastle.asn1.x509.AlgorithmIdentifier {
    public AlgorithmIdentifier(org.spongycastle.asn1.ASN1ObjectIdentifier algorithm, ASN1Encodable parameters) {
        super(algorithm, parameters);
    }

    /**
     * Returns the same object if it is already this subclass; otherwise SpongyCastle parses obj,
     * and its algorithm and parameters are copied into a new instance.
     */
    public static AlgorithmIdentifier getInstance(Object obj) {
        if (obj instanceof AlgorithmIdentifier)
            return (AlgorithmIdentifier) obj;
        org.spongycastle.asn1.x509.AlgorithmIdentifier a = org.spongycastle.asn1.x509.AlgorithmIdentifier.getInstance(obj);
        return new AlgorithmIdentifier(a.getAlgorithm(), a.getParameters());
    }

    /**
     * Builds a new identifier from the parent's dotted string form on every call.
     */
    @Override
    public ASN1ObjectIdentifier getAlgorithm() {
        return new ASN1ObjectIdentifier(super.getAlgorithm().getId());
    }
}
