/*
 * Signs and verifies with RSA through the JDK Signature API, picking the algorithm from the
 * digest's name and the pss flag. Each call builds a fresh Signature, so an instance holds only
 * its key, digest and flag. A handler built with a private key can only sign, and one built with a
 * public key can only verify; the other call fails with SGException.
 */
package com.seltavel.javarose.service.pkcs;

import com.seltavel.javarose.SGException;
import com.seltavel.javarose.crypto.digests.SGDigest;
import com.seltavel.javarose.service.SignHandler;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * RSA signatures: PKCS#1 v1.5, or RSASSA-PSS with MGF1 of the same digest. With digest 2209 the
 * data is a ready DigestInfo and is signed as it is.
 */
class PKCS1SignHandler implements SignHandler {
    /**
     * Stored as the general Key type. sign and verify cast it back, and a key of the wrong kind
     * raises ClassCastException, which is reported as SGException.
     */
    private final Key key;
    private final SGDigest digest;
    private final boolean pss;

    PKCS1SignHandler(RSAPrivateCrtKey key, SGDigest digest, boolean pss) {
        this.key = key;
        this.digest = digest;
        this.pss = pss;
    }

    PKCS1SignHandler(RSAPublicKey key, SGDigest digest, boolean pss) {
        this.key = key;
        this.digest = digest;
        this.pss = pss;
    }

    private Signature signature() throws GeneralSecurityException {
        String name = digest.getAlgorithmName();
        // PKCS#1 v1.5 names follow the JCA pattern, such as SHA256withRSA, and digest 2209 gives
        // NONEwithRSA.
        if (!pss)
            return Signature.getInstance(name + "withRSA");
        // PSS parameters need the hyphenated name, such as SHA-256.
        String hash = name.replace("SHA", "SHA-");
        Signature s = Signature.getInstance("RSASSA-PSS");
        // The salt length equals the digest's output length, found by hashing an empty array (32
        // bytes for SHA-256), and the trailer field is 1.
        s.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash),
                digest.hash(new byte[0]).length, 1));
        return s;
    }

    public byte[] sign(byte[] data) throws SGException {
        try {
            Signature s = signature();
            s.initSign((PrivateKey) key);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new SGException("sign fail", e);
        }
    }

    public boolean verify(byte[] data, byte[] signature) throws SGException {
        try {
            Signature s = signature();
            s.initVerify((PublicKey) key);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new SGException("verify fail", e);
        }
    }
}
