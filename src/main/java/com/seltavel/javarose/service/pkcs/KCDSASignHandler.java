/*
 * Accepts a KCDSA private or public key with a digest, so KCDSA keys can be given a handler like
 * the other key types. It keeps neither and rejects every sign and verify call with SGException.
 */
package com.seltavel.javarose.service.pkcs;

import com.seltavel.javarose.SGException;
import com.seltavel.javarose.crypto.digests.SGDigest;
import com.seltavel.javarose.crypto.params.KCDSAPrivateKeyParameter;
import com.seltavel.javarose.crypto.params.KCDSAPublicKeyParameter;
import com.seltavel.javarose.service.SignHandler;

/**
 * KCDSA signatures. Neither SpongyCastle nor the Java platform carries KCDSA, so this handler
 * refuses: a KCDSA key can be neither used to sign nor verified here.
 */
class KCDSASignHandler implements SignHandler {
    /**
     * The key and digest are discarded, so the handler holds no state.
     */
    KCDSASignHandler(KCDSAPrivateKeyParameter key, SGDigest digest) {
    }

    KCDSASignHandler(KCDSAPublicKeyParameter key, SGDigest digest) {
    }

    public byte[] sign(byte[] data) throws SGException {
        // Signing and verifying fail with the same message.
        throw new SGException("KCDSA is not supported");
    }

    public boolean verify(byte[] data, byte[] signature) throws SGException {
        throw new SGException("KCDSA is not supported");
    }
}
