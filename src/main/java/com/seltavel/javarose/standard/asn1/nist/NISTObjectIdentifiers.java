package com.seltavel.javarose.standard.asn1.nist;

/** NIST's object identifiers (SpongyCastle's). */
public interface NISTObjectIdentifiers extends org.spongycastle.asn1.nist.NISTObjectIdentifiers {
}
