/*
 * Static helper that forwards byte-array copying to SpongyCastle's Arrays; it cannot be
 * instantiated.
 */
package com.seltavel.javarose.util;

/** Array helpers (SpongyCastle's Arrays). */
public final class Arrays {
    private Arrays() {
    }

    public static byte[] clone(byte[] data) {
        return org.spongycastle.util.Arrays.clone(data);
    }
}
