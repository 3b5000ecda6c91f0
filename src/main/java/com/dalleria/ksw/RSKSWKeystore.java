package com.dalleria.ksw;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/** RSA key pairs of the library in the device's AndroidKeyStore, one per alias, made on first use. */
public class RSKSWKeystore {
    public static final int ERR_KEYSTORE = -8091;
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final Context mContext;

    public RSKSWKeystore(Context context) {
        mContext = context;
    }

    /** data encrypted to the alias's public key; the key pair is made when the alias has none. */
    public byte[] encryptRSA(String alias, byte[] data) throws RSKSWException {
        try {
            KeyStore ks = keyStore();
            if (!ks.containsAlias(alias)) {
                KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
                g.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(2048).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build());
                g.generateKeyPair();
            }
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, ks.getCertificate(alias).getPublicKey());
            return c.doFinal(data);
        } catch (GeneralSecurityException | IOException e) {
            throw new RSKSWException(ERR_KEYSTORE, "cannot encrypt (" + e.getMessage() + ")");
        }
    }

    /** data decrypted with the alias's private key. */
    public byte[] decryptRSA(String alias, byte[] data) throws RSKSWException {
        try {
            KeyStore ks = keyStore();
            if (!ks.containsAlias(alias))
                throw new RSKSWException(ERR_KEYSTORE, "no key " + alias);
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, (PrivateKey) ks.getKey(alias, null));
            return c.doFinal(data);
        } catch (GeneralSecurityException | IOException e) {
            throw new RSKSWException(ERR_KEYSTORE, "cannot decrypt (" + e.getMessage() + ")");
        }
    }

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        ks.load(null);
        return ks;
    }
}
