/*
 * Wraps DER bytes in PEM text, and throws RSKSWException -8031 for null input.
 */
package com.dalleria.crypto;

import android.util.Base64;

import com.dalleria.ksw.RSKSWException;

/** PEM armour: the label's BEGIN/END lines around Base64 lines of 64 characters. */
public class KSPem {
    public static String encode(String label, byte[] der) throws RSKSWException {
        if (der == null)
            throw new RSKSWException(-8031, "no data");
        String b64 = Base64.encodeToString(der, Base64.NO_WRAP);
        StringBuilder pem = new StringBuilder("-----BEGIN " + label + "-----\n");
        // Splits the single-line Base64 into 64-character lines: 100 characters become lines of 64
        // and 36, each ending in '\n'.
        for (int i = 0; i < b64.length(); i += 64)
            pem.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        return pem.append("-----END ").append(label).append("-----\n").toString();
    }
}
