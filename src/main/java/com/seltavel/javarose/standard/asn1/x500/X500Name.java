/*
 * Copies an existing SpongyCastle X.500 name into this subclass, using the library's default
 * style.
 */
package com.seltavel.javarose.standard.asn1.x500;

/** An X.500 name (SpongyCastle's). */
public class X500Name extends org.spongycastle.asn1.x500.X500Name {
    public X500Name(org.spongycastle.asn1.x500.X500Name name) {
        super(org.spongycastle.asn1.x500.X500Name.getDefaultStyle(), name);
    }
}
