package com.seltavel.javarose.standard.asn1.pkcs;

/** PKCS object identifiers (SpongyCastle's). */
public interface PKCSObjectIdentifiers extends org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers {
}
