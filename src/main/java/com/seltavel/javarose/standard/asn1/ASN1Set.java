/*
 * DER set type with a converter from sets that SpongyCastle has parsed.
 */
package com.seltavel.javarose.standard.asn1;

/** An ASN.1 SET, DER encoded (SpongyCastle's). */
public class ASN1Set extends org.spongycastle.asn1.DERSet {
    public ASN1Set(org.spongycastle.asn1.ASN1Encodable value) {
        super(value);
    }

    public ASN1Set(org.spongycastle.asn1.ASN1EncodableVector v) {
        super(v);
    }

    public ASN1Set(org.spongycastle.asn1.ASN1Encodable[] values) {
        super(values);
    }

    /** This package's form of a set SpongyCastle parsed, or null. */
    public static ASN1Set of(org.spongycastle.asn1.ASN1Set set) {
        // Null stays null and an instance of this class is returned as it is; any other set has
        // its elements copied into a new DER set.
        return set == null || set instanceof ASN1Set ? (ASN1Set) set : new ASN1Set(set.toArray());
    }
}
