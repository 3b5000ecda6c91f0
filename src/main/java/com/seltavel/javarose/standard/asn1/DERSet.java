/*
 * Another name for the package's set type, already DER, built from one value or from a vector.
 */
package com.seltavel.javarose.standard.asn1;

/** A DER SET (SpongyCastle's). */
public class DERSet extends ASN1Set {
    public DERSet(org.spongycastle.asn1.ASN1Encodable value) {
        super(value);
    }

    public DERSet(org.spongycastle.asn1.ASN1EncodableVector v) {
        super(v);
    }
}
