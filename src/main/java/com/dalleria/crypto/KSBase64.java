/*
 * Turns bytes into single-line Base64 through Android's Base64 with NO_WRAP.
 */
package com.dalleria.crypto;

import android.util.Base64;

/** Base64 without line breaks. */
public class KSBase64 {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
