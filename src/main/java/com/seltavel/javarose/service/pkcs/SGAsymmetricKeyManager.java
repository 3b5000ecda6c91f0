/*
 * Converts a parsed SubjectPublicKeyInfo into a JDK public key by re-encoding it as DER and
 * passing it to an RSA key factory.
 */
package com.seltavel.javarose.service.pkcs;

import com.seltavel.javarose.SGException;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** Turns a certificate's SubjectPublicKeyInfo into a Java public key (RSA). */
class SGAsymmetricKeyManager {
    static PublicKey toPublicKey(SubjectPublicKeyInfo info) throws SGException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded("DER")));
        } catch (Exception e) {
            // Keys of any other algorithm, such as KCDSA, fail in the factory and come back as
            // SGException.
            throw new SGException("unsupported public key", e);
        }
    }
}
