package com.seltavel.javarose.standard.asn1;

/** An ASN.1 value (SpongyCastle's ASN1Encodable). */
public interface ASN1Encodable extends org.spongycastle.asn1.ASN1Encodable {
}
