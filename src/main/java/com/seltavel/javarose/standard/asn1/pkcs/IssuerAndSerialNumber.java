/*
 * Overrides its two getters so callers get this package's X500Name and ASN1Integer types in place
 * of SpongyCastle's.
 */
package com.seltavel.javarose.standard.asn1.pkcs;

import com.seltavel.javarose.standard.asn1.ASN1Integer;
import com.seltavel.javarose.standard.asn1.x500.X500Name;

import java.math.BigInteger;

/** A PKCS#7 IssuerAndSerialNumber (SpongyCastle's). */
public class IssuerAndSerialNumber extends org.spongycastle.asn1.pkcs.IssuerAndSerialNumber {
    public IssuerAndSerialNumber(org.spongycastle.asn1.x500.X500Name name, BigInteger serialNumber) {
        super(name, serialNumber);
    }

    @Override
    public X500Name getName() {
        // Wraps the stored name anew on every call, so each call returns a new object.
        return new X500Name(super.getName());
    }

    @Override
    public ASN1Integer getCertificateSerialNumber() {
        // Copies the serial's BigInteger value into a new package ASN1Integer on every call.
        return new ASN1Integer(super.getCertificateSerialNumber().getValue());
    }
}
