/*
 * DER sequence type with a converter, so the package's code always holds its own sequence class.
 */
package com.seltavel.javarose.standard.asn1;

/** An ASN.1 SEQUENCE, DER encoded (SpongyCastle's). */
public class ASN1Sequence extends org.spongycastle.asn1.DERSequence {
    public ASN1Sequence() {
    }

    public ASN1Sequence(org.spongycastle.asn1.ASN1EncodableVector v) {
        super(v);
    }

    public ASN1Sequence(org.spongycastle.asn1.ASN1Encodable[] values) {
        super(values);
    }

    /** A sequence from DER bytes or any ASN.1 sequence object. */
    public static ASN1Sequence getInstance(Object obj) {
        if (obj instanceof ASN1Sequence)
            return (ASN1Sequence) obj;
        // Any other input is parsed by SpongyCastle and its elements are copied into a new DER
        // sequence; input it cannot read throws IllegalArgumentException.
        return new ASN1Sequence(org.spongycastle.asn1.ASN1Sequence.getInstance(obj).toArray());
    }
}
