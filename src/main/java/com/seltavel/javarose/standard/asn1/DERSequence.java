/*
 * Another name for the package's sequence type, already DER, with empty and vector constructors.
 */
package com.seltavel.javarose.standard.asn1;

/** A DER SEQUENCE (SpongyCastle's). */
public class DERSequence extends ASN1Sequence {
    public DERSequence() {
    }

    public DERSequence(org.spongycastle.asn1.ASN1EncodableVector v) {
        super(v);
    }
}
