/*
 * Gives lower-case hex text of bytes through SpongyCastle's Hex, and an empty string for null.
 */
package com.dalleria.crypto;

import org.spongycastle.util.encoders.Hex;

/** Hexadecimal text of bytes. */
public class KSHex {
    public static String encodeLower(byte[] data) {
        return data == null ? "" : Hex.toHexString(data);
    }
}
