package com.seltavel.javarose.standard.asn1;

/** The ASN.1 NULL; DERNull.INSTANCE is SpongyCastle's. */
public class DERNull extends org.spongycastle.asn1.DERNull {
}
