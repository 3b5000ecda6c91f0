// Stand-in for the secure-keypad SDK's (com.softsecurity.transkey, not obtainable) cipher. The keypad
// (TransKeyActivity, TransKeyCtrl) hands back its input as "cipher data ex": hex of IV || AES/CBC/PKCS5
// of the input under a 16-byte session key (the "secure key") that it makes for each keypad shown. Given
// that key, this class decrypts the input again, or re-encrypts it for a server under a key derived by
// PBKDF2 (HMAC-SHA256, SpongyCastle) from the string it is built with: hex of salt || IV || AES/CBC/PKCS5.
package com.softsecurity.transkey;

import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

public class TransKeyCipher {
    static final int KEY_SIZE = 16;
    static final int PBKDF2_ITERATIONS = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String pbkdf2Password;
    private byte[] secureKey;

    public TransKeyCipher(String pbkdf2Password) {
        this.pbkdf2Password = pbkdf2Password == null ? "" : pbkdf2Password;
    }

    public void setSecureKey(byte[] secureKey) {
        this.secureKey = secureKey == null ? null : secureKey.clone();
    }

    /** Decrypts cipher data ex into out (as much as it holds); false when it does not decrypt. */
    public boolean getDecryptCipherDataExWithPadding(String cipherDataEx, byte[] out) {
        byte[] plain = decrypt(cipherDataEx);
        if (plain == null || out == null) return false;
        System.arraycopy(plain, 0, out, 0, Math.min(plain.length, out.length));
        Arrays.fill(plain, (byte) 0);
        return true;
    }

    /** The input of cipher data ex encrypted under the PBKDF2 key; null when it does not decrypt. */
    public String getPBKDF2DataEncryptCipherDataExWithPadding(String cipherDataEx) {
        byte[] plain = decrypt(cipherDataEx);
        if (plain == null) return null;
        byte[] salt = random(16);
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(pbkdf2Password.getBytes(java.nio.charset.StandardCharsets.UTF_8), salt, PBKDF2_ITERATIONS);
        byte[] key = ((KeyParameter) generator.generateDerivedParameters(KEY_SIZE * 8)).getKey();
        try {
            return hex(salt) + encrypt(key, plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
            Arrays.fill(key, (byte) 0);
        }
    }

    private byte[] decrypt(String cipherDataEx) {
        if (secureKey == null || cipherDataEx == null || cipherDataEx.length() < 64) return null;
        try {
            byte[] data = unhex(cipherDataEx);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secureKey, "AES"),
                    new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            return null;
        }
    }

    /** hex of a fresh IV || AES/CBC/PKCS5 of plain under key. */
    static String encrypt(byte[] key, byte[] plain) {
        return encrypt("AES/CBC/PKCS5Padding", key, plain);
    }

    /** hex of a fresh IV || AES/CBC in this transformation of plain (a whole number of blocks if unpadded). */
    static String encrypt(String transformation, byte[] key, byte[] plain) {
        try {
            byte[] iv = random(16);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return hex(iv) + hex(cipher.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException(hex);
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return bytes;
    }
}
