/*
 * Extends the DER form directly, so every octet string built here encodes as DER.
 */
package com.seltavel.javarose.standard.asn1;

/** An ASN.1 OCTET STRING, DER encoded (SpongyCastle's). */
public class ASN1OctetString extends org.spongycastle.asn1.DEROctetString {
    public ASN1OctetString(byte[] octets) {
        super(octets);
    }
}
