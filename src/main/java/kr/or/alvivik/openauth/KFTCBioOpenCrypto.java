package kr.or.alvivik.openauth;

import android.content.Context;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.ARIAEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's crypto helpers: SHA-256, AES and ARIA (CBC, PKCS#7 padding), the device-bound AES
 * key, RSA (OAEP) decryption, nonces, tokens, the OTP and the user signature.
 */
public class KFTCBioOpenCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] sha256(String data) {
        return sha256(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] generateRandomByte(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Client nonce of a session (32 hex characters). */
    public static String generateNonceC() {
        return hex(generateRandomByte(16));
    }

    /** Registration confirmation token (64 hex characters). */
    public static String generateRegToken() {
        return hex(generateRandomByte(32));
    }

    /** AES/CBC/PKCS#7; returns the cipher text in hex. */
    public static String aesEncrypt(byte[] key, byte[] iv, byte[] data) throws KFTCBioOpenExceptionCrypto {
        try {
            return KFTCBioOpenUtil.hexEncode(aes(Cipher.ENCRYPT_MODE, key, iv, data));
        } catch (KFTCBioOpenException e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    public static byte[] aesDecrypt(byte[] key, byte[] iv, byte[] data) throws KFTCBioOpenExceptionCrypto {
        return aes(Cipher.DECRYPT_MODE, key, iv, data);
    }

    /** AES with the key bound to this device (see deviceKey); returns hex. */
    public static String aesEncrypt(Context context, byte[] data) throws KFTCBioOpenException, KFTCBioOpenExceptionCrypto {
        byte[][] keyIv = deviceKey(context);
        return aesEncrypt(keyIv[0], keyIv[1], data);
    }

    public static byte[] aesDecrypt(Context context, byte[] data) throws KFTCBioOpenException, KFTCBioOpenExceptionCrypto {
        byte[][] keyIv = deviceKey(context);
        return aesDecrypt(keyIv[0], keyIv[1], data);
    }

    public static byte[] ariaEnc(byte[] key, byte[] iv, byte[] data) throws KFTCBioOpenExceptionCrypto {
        return aria(true, key, iv, data);
    }

    public static byte[] ariaDec(byte[] key, byte[] iv, byte[] data) throws KFTCBioOpenExceptionCrypto {
        return aria(false, key, iv, data);
    }

    /** Decrypt cipher (RSA/OAEP) for a PKCS#8 private key. */
    public static Cipher getRsaDecryptCipher(byte[] pkcs8) throws KFTCBioOpenExceptionCrypto {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher;
        } catch (Exception e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    public static byte[] rsaDecrypt(Cipher cipher, byte[] data) throws KFTCBioOpenExceptionCrypto {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    /**
     * OTP of the registration number for a transaction: HMAC-SHA256 keyed with the NIDCN over the
     * TRID, dynamically truncated to the given number of digits.
     */
    public static String generateOTP(String nidcn, String trid, int digits) throws KFTCBioOpenException {
        if (nidcn == null || trid == null || digits < 1 || digits > 9) {
            throw new KFTCBioOpenException("Invalid OTP input");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(nidcn.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] h = mac.doFinal(trid.getBytes(StandardCharsets.UTF_8));
            int offset = h[h.length - 1] & 0x0f;
            int bin = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16)
                    | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
            int mod = 1;
            for (int i = 0; i < digits; i++) {
                mod *= 10;
            }
            StringBuilder otp = new StringBuilder(Integer.toString(bin % mod));
            while (otp.length() < digits) {
                otp.insert(0, '0');
            }
            return otp.toString();
        } catch (Exception e) {
            throw new KFTCBioOpenException(e.getMessage());
        }
    }

    /** Signs the text (UTF-8) with the initialised signature; returns the signature in hex. */
    public static String setReductionSignData(Signature signature, String signText) throws KFTCBioOpenExceptionCrypto {
        try {
            signature.update(signText.getBytes(StandardCharsets.UTF_8));
            return KFTCBioOpenUtil.hexEncode(signature.sign());
        } catch (Exception e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    /** Key (last 16 bytes) and IV (first 16 bytes) from sha256 of the device ID. */
    private static byte[][] deviceKey(Context context) throws KFTCBioOpenException {
        byte[] hash = sha256(KFTCBioOpenDeviceInfo.getDeviceId(context));
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, iv, 0, 16);
        System.arraycopy(hash, 16, key, 0, 16);
        return new byte[][]{key, iv};
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws KFTCBioOpenExceptionCrypto {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    private static byte[] aria(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws KFTCBioOpenExceptionCrypto {
        try {
            BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new ARIAEngine()));
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            byte[] result = new byte[n];
            System.arraycopy(out, 0, result, 0, n);
            return result;
        } catch (Exception e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
