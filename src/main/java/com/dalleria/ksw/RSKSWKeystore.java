/*
 * Encrypts and decrypts short byte arrays with RSA PKCS#1 v1.5 under a key pair held in the
 * Android key store. encryptRSA creates the pair for an alias the first time that alias is used
 * and encrypts with the public key of its certificate. decryptRSA only looks up the private key,
 * so it needs an earlier encryptRSA for the same alias. Both open the key store afresh on every
 * call and turn any failure into one fixed error code.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/** RSA encryption under a key pair of the device's key store (AndroidKeyStore), one per alias. */
public class RSKSWKeystore {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * The context is not kept.
     */
    public RSKSWKeystore(Context context) {
    }

    /** Encrypts data under the alias's public key, making the key pair on first use. */
    public byte[] encryptRSA(String alias, byte[] data) throws RSKSWException {
        try {
            KeyStore store = store();
            // A key is generated only when the alias is absent, so later calls reuse the same pair
            // and earlier ciphertext stays decryptable.
            if (!store.containsAlias(alias)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
                generator.initialize(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build());
                generator.generateKeyPair();
            }
            PublicKey key = store.getCertificate(alias).getPublicKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every failure, from key generation to data too long for one RSA block, surfaces as
            // -2100 and the cause is dropped.
            throw new RSKSWException(-2100, "key store encryption failed");
        }
    }

    public byte[] decryptRSA(String alias, byte[] data) throws RSKSWException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // For an unknown alias getKey returns null, cipher initialisation then fails, and the
            // caller sees -2101.
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) store().getKey(alias, null));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RSKSWException(-2101, "key store decryption failed");
        }
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // Loading with a null parameter opens the Android key store without a stream or password.
        store.load(null);
        return store;
    }
}
