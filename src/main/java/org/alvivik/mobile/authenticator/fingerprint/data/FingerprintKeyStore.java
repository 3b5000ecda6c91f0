/*
 * Creates and uses Android Keystore keys that require user authentication, all under the one alias
 * FingerManager.getKeyStoreKeyName(), and builds the Cipher and Signature objects a fingerprint
 * CryptoObject needs. An AES/CBC/PKCS7 key serves the reg and auth flow: cipherEncInit saves the
 * IV it gets to shared preferences, and cipherDecInit reads it back. An RSA-2048 key pair serves
 * OAEP encryption, OAEP decryption and PSS signing. The KeyStore reference is static and set only
 * by the constructor, and each method calls load(null) before using it.
 */
package org.alvivik.mobile.authenticator.fingerprint.data;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.fingerprint.FingerManager;
import org.alvivik.mobile.authenticator.fingerprint.exception.FingerprintException;
import org.alvivik.mobile.data.source.SharedPreferenceDAO;

/**
 * CryptoObject 설정을 위한 인증된 키를 생성하고 불러오는 역할
 */
public class FingerprintKeyStore {


    /**
     * Static and reassigned on each construction, so the static deleteKey works only after some
     * instance has been created.
     */
    private static KeyStore keyStore;
    private SharedPreferenceDAO sharedPreferenceDAO;
    private static String iv;

    public FingerprintKeyStore() throws FingerprintException {
        try {
            // getInstance only obtains the provider. Each method calls load(null) before a lookup,
            // because the Android Keystore needs no stream or password.
            keyStore =  KeyStore.getInstance("AndroidKeyStore");
            sharedPreferenceDAO = FingerManager.getSharedPreferenceDAO();
        } catch (Exception e) {
            throw new FingerprintException(e);
        }
    }


    public void generateKey() throws FingerprintException {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] " + FingerprintKeyStore.class.getName() + " - generateKey() start");

        try{
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);

            // The key can only encrypt and decrypt in CBC with PKCS7 padding, and only after user
            // authentication. The ciphers from cipherEncInit and cipherDecInit therefore work only
            // once a fingerprint succeeds through a CryptoObject. Randomized encryption stays at
            // its default, so the keystore chooses the encryption IV.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(FingerManager.getKeyStoreKeyName(), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());

            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new FingerprintException(e);
        }
    }

    public Cipher cipherEncInit() throws FingerprintException {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] " + FingerprintKeyStore.class.getName() + " - cipherEncInit() start");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            throw new FingerprintException(e);
        }

        try {
            keyStore.load(null);
            // No IV is passed, so the keystore creates a new one, and it has to be saved because
            // the ciphertext cannot be decrypted without it.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(FingerManager.getKeyStoreKeyName(), null));
            // Stored as URL-safe Base64 under the IV preference key, which cipherDecInit decodes
            // with the same flag. Each call replaces the saved IV, so only data encrypted by the
            // latest cipher from here can be decrypted later.
            iv = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE);
            sharedPreferenceDAO.edit(FingerManager.getKeyStoreIvName(), iv);
        } catch (Exception e) {
            throw new FingerprintException(e);
        }

        return cipher;

    }

    public Cipher cipherDecInit() throws FingerprintException {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] " +FingerprintKeyStore.class.getName() + " - cipherDecInit() start");

        Cipher cipher;

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            throw new FingerprintException(e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(FingerManager.getKeyStoreKeyName(), null);
            String iv = sharedPreferenceDAO.read(FingerManager.getKeyStoreIvName(), "");
            // The IV must be the one saved by the cipherEncInit call that produced the stored
            // ciphertext. A different IV corrupts the first decrypted block.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv, Base64.URL_SAFE)));
        } catch (Exception e) {
            e.printStackTrace();
            throw new FingerprintException(e);
        }

        return cipher;
    }

    public void generateRsaKey() throws FingerprintException {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] " + FingerprintKeyStore.class.getName() + " - generateKey() start");

        try{
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            keyStore.load(null);

            // A single pair may encrypt, decrypt and sign, with a 2048-bit modulus and public
            // exponent F4 (65537). OAEP and PSS are its only paddings and SHA-256, SHA-512 and
            // SHA-1 its digests, and these match the cipher and signature transformations used
            // below.
            KeyGenParameterSpec.Builder keySpecBuilder = new KeyGenParameterSpec.Builder(FingerManager.getKeyStoreKeyName(), KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT
                    | KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    .setUserAuthenticationRequired(true);


            // setInvalidatedByBiometricEnrollment exists from API 24 onward, so SDK_INT > 23
            // guards it. Once set, enrolling a new fingerprint permanently invalidates the key.
            if (Build.VERSION.SDK_INT > 23) {
                keySpecBuilder.setInvalidatedByBiometricEnrollment(true);
            }

            kpg.initialize(keySpecBuilder.build());

            kpg.generateKeyPair();

        } catch (Exception e) {
            throw new FingerprintException(e);
        }
    }

    public Cipher cipherRsaEncInit() throws FingerprintException {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] " +FingerprintKeyStore.class.getName() + " - cipherEncInit() start");

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
        } catch (Exception e) {
            throw new FingerprintException(e);
        }
        try {
            keyStore.load(null);
            // Encryption uses only the public key from the certificate, which the Android Keystore
            // does not put behind user authentication. If the alias is missing, getCertificate
            // returns null and the resulting exception becomes FingerprintException.
            PublicKey publicKey = keyStore.getCertificate(FingerManager.getKeyStoreKeyName()).getPublicKey();

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        } catch (Exception e) {
            throw new FingerprintException(e);
        }

        return cipher;
    }

    public Cipher cipherRsaDecInit() throws FingerprintException {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] " +FingerprintKeyStore.class.getName() + " - cipherDecInit() start");

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
        } catch (Exception e) {
            throw new FingerprintException(e);
        }

        try {
            keyStore.load(null);

            // The private key requires authentication, so this cipher can only decrypt once it has
            // passed through a successful fingerprint CryptoObject, as the rsaDec callback mode
            // expects.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(FingerManager.getKeyStoreKeyName(), null);

            // Private Key를 사용한 decryption 작업 init
            cipher.init(Cipher.DECRYPT_MODE, privateKey);


        } catch (Exception e) {
            throw new FingerprintException(e);
        }

        return cipher;
    }

    /**
     * Returns a PSS signer initialised with the private key. It returns null when the alias is
     * missing (306 sent) or the key cannot be recovered (301 sent), so callers must handle null as
     * well as the exception.
     */
    public Signature getRsaSignature() throws FingerprintException {

        Signature finalSignature = null;
        try {

            keyStore.load(null);

            if (keyStore.containsAlias(FingerManager.getKeyStoreKeyName())) {
                PublicKey publicKey = keyStore.getCertificate(FingerManager.getKeyStoreKeyName()).getPublicKey();

                PrivateKey privateKey = (PrivateKey) keyStore.getKey(FingerManager.getKeyStoreKeyName(), null);

                CommonRepository.getLogUtil().info("privateKey.getAlgorithm() : " + privateKey.getAlgorithm());
                CommonRepository.getLogUtil().info("privateKey.getFormat() : " + privateKey.getFormat());

                KeyPair keyPair = new KeyPair(publicKey, privateKey);

                // The first attempt lets JCA pick the provider for SHA256withRSA/PSS. Any
                // exception other than UnrecoverableKeyException falls through to the retry below.
                Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                CommonRepository.getLogUtil().info("signature.getProvider() : " + signature.getProvider());
                signature.initSign(keyPair.getPrivate());

                finalSignature = signature;
            } else {
                //KEy가 존재하지 않는 경우 처리
                FingerManager.sendHandleMessage("306", null , null);

            }


        } catch (UnrecoverableKeyException e) {
            // Must come before the general catch: UnrecoverableKeyException is also an Exception,
            // and catching it here keeps it out of the provider retry.
            FingerManager.sendHandleMessage("301", null , null);
        } catch (Exception strongboxError) {

            // Repeats the same steps with the AndroidKeyStoreBCWorkaround provider named
            // explicitly. Unlike the first attempt, a failure here propagates as
            // FingerprintException.
            try {
                keyStore.load(null);

                if (keyStore.containsAlias(FingerManager.getKeyStoreKeyName())) {
                    PublicKey publicKey = keyStore.getCertificate(FingerManager.getKeyStoreKeyName()).getPublicKey();

                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(FingerManager.getKeyStoreKeyName(), null);

                    CommonRepository.getLogUtil().info("privateKey.getAlgorithm() : " + privateKey.getAlgorithm());
                    CommonRepository.getLogUtil().info("privateKey.getFormat() : " + privateKey.getFormat());

                    KeyPair keyPair = new KeyPair(publicKey, privateKey);

                    Signature signature = Signature.getInstance("SHA256withRSA/PSS", "AndroidKeyStoreBCWorkaround");
                    CommonRepository.getLogUtil().info("signature.getProvider() : " + signature.getProvider());
                    signature.initSign(keyPair.getPrivate());


                    finalSignature = signature;

                } else {
                    //KEy가 존재하지 않는 경우 처리
                    FingerManager.sendHandleMessage("306", null , null);

                }
            } catch (Exception e) {
                throw new FingerprintException(e);
            }
        }

        return finalSignature;
    }

    /**
     * Returns true whenever it returns normally. Any failure, including the static keyStore never
     * having been set, comes out as FingerprintException.
     */
    public static boolean deleteKey(String keyStoreKeyName) throws FingerprintException {

        CommonRepository.getLogUtil().info("[KFTC Fingerprint] " + FingerprintKeyStore.class.getName() + " - deleteKey() start");
        try {
            keyStore.load(null);
            keyStore.deleteEntry(keyStoreKeyName);
            return true;
        } catch (Exception e) {
            throw new FingerprintException(e);
        }
    }

    /**
     * If the alias is missing, getCertificate returns null, and the resulting exception is
     * rethrown as FingerprintException.
     */
    public PublicKey getPubKey() throws FingerprintException {

        try {
            keyStore.load(null);
            return keyStore.getCertificate(FingerManager.getKeyStoreKeyName()).getPublicKey();
        } catch (Exception e) {
            throw new FingerprintException(e);
        }

    }
}
