/*
 * Base state for classes that pass passwords to the library: the context, the password mode and
 * the keypad key. getPwd turns the bytes a caller passed into the plain password. It decrypts them
 * first only in MTRANSKEY mode and returns them as given in every other mode.
 */
package com.dalleria.ksw;

import android.content.Context;

import com.softsecurity.transkey.TransKeyCipher;

import java.util.Arrays;

/**
 * What the certificate manager and the CMP client share: the context and how a password given to
 * the library is to be read (as it is, or encrypted by the secure keypad).
 */
public class RSKSWShared {

    /** How a password handed to the library is encoded. */
    public enum CertPwdMode {
        /**
         * These ids are the values IS_BIOPIN_MODE and IS_BIOLOCAL_MODE compare an int against.
         */
        DEFAULT(0), MTRANSKEY(1), BIOPIN(2), BIOLOCAL(3);

        private final int id;

        CertPwdMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    protected Context mContext;
    /** The secure keypad's key (MTRANSKEY) or the PIN/bio blob (bio modes). */
    protected byte[] e1;
    protected byte[] e2;
    protected CertPwdMode certPwdMode = CertPwdMode.DEFAULT;

    public static boolean IS_BIOPIN_MODE(int id) {
        return id == CertPwdMode.BIOPIN.getId();
    }

    public static boolean IS_BIOLOCAL_MODE(int id) {
        return id == CertPwdMode.BIOLOCAL.getId();
    }

    /**
     * The plain password of cert from what the caller handed in, read per certPwdMode: as it is,
     * or (MTRANSKEY) the secure keypad's encrypted input (IV || ciphertext), decrypted under the
     * keypad's key e1.
     */
    protected byte[] getPwd(RSKSWCertificate cert, byte[] pwd) throws RSKSWException {
        if (pwd == null)
            throw new RSKSWException(RSKSWDefine.ERR_WRONG_PASSWORD, "no password");
        // In every mode except MTRANSKEY the caller's array is returned as it is, not copied.
        if (certPwdMode != CertPwdMode.MTRANSKEY)
            return pwd;
        TransKeyCipher cipher = new TransKeyCipher(null);
        cipher.setSecureKey(e1);
        byte[] plain = new byte[pwd.length];
        // The keypad cipher takes its input as hex text, so the raw bytes are hex-encoded first,
        // and the output buffer has the same length as the input.
        if (!cipher.getDecryptCipherDataExWithPadding(RSKSWUtils.encode(pwd, RSKSWUtils.HEX), plain))
            throw new RSKSWException(RSKSWDefine.ERR_WRONG_PASSWORD, "cannot read the keypad's input");
        // Trailing zero bytes are trimmed as padding, so a 16-byte buffer holding "abc" followed
        // by 13 zeros yields 3 bytes. A password's own trailing zero bytes are dropped too.
        int n = plain.length;
        while (n > 0 && plain[n - 1] == 0)
            n--;
        return Arrays.copyOf(plain, n);
    }
}
