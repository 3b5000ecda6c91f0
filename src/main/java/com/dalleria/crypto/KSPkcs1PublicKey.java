/*
 * Parses a PKCS#1 RSAPublicKey and keeps only its modulus.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import org.spongycastle.asn1.pkcs.RSAPublicKey;

import java.math.BigInteger;

/** An RSA public key read from its PKCS#1 encoding (the certificate's subjectPublicKey). */
public class KSPkcs1PublicKey {
    private final BigInteger modulus;

    public KSPkcs1PublicKey(byte[] pkcs1) throws RSKSWException {
        try {
            // Any RuntimeException from parsing is rethrown as RSKSWException -8030, and the
            // public exponent is discarded.
            RSAPublicKey key = RSAPublicKey.getInstance(pkcs1);
            modulus = key.getModulus();
        } catch (RuntimeException e) {
            throw new RSKSWException(-8030, "bad public key");
        }
    }

    public BigInteger getModulus() {
        return modulus;
    }
}
