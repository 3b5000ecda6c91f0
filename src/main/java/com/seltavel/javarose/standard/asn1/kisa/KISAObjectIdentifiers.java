/*
 * Interface constants: all of SpongyCastle's KISA identifiers plus one extra, available to any
 * class that implements or names this interface.
 */
package com.seltavel.javarose.standard.asn1.kisa;

import org.spongycastle.asn1.ASN1ObjectIdentifier;

/** KISA's object identifiers (SpongyCastle's, and KCDSA's that it lacks). */
public interface KISAObjectIdentifiers extends org.spongycastle.asn1.kisa.KISAObjectIdentifiers {
    ASN1ObjectIdentifier kcdsa1 = new ASN1ObjectIdentifier("1.2.410.200004.1.21");
}
