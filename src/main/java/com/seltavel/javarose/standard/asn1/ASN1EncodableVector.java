package com.seltavel.javarose.standard.asn1;

/** A list of ASN.1 values (SpongyCastle's). */
public class ASN1EncodableVector extends org.spongycastle.asn1.ASN1EncodableVector {
}
