/*
 * Another name for the package's octet string, which already encodes as DER.
 */
package com.seltavel.javarose.standard.asn1;

/** A DER OCTET STRING (SpongyCastle's). */
public class DEROctetString extends ASN1OctetString {
    public DEROctetString(byte[] octets) {
        super(octets);
    }
}
