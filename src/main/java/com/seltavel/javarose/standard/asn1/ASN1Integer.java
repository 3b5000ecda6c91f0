/*
 * Subclass of SpongyCastle's INTEGER that lets the package build one from a long or a BigInteger
 * under its own type.
 */
package com.seltavel.javarose.standard.asn1;

import java.math.BigInteger;

/** An ASN.1 INTEGER (SpongyCastle's). */
public class ASN1Integer extends org.spongycastle.asn1.ASN1Integer {
    public ASN1Integer(long value) {
        super(value);
    }

    public ASN1Integer(BigInteger value) {
        super(value);
    }
}
