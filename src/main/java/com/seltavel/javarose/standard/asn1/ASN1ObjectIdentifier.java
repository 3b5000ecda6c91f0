/*
 * SpongyCastle's OID type under this package's name, built from dotted text.
 */
package com.seltavel.javarose.standard.asn1;

/** An ASN.1 OBJECT IDENTIFIER (SpongyCastle's). */
public class ASN1ObjectIdentifier extends org.spongycastle.asn1.ASN1ObjectIdentifier {
    public ASN1ObjectIdentifier(String identifier) {
        super(identifier);
    }
}
