/*
 * Wraps a JDK MessageDigest chosen by numeric id or by name, with the parallel IDS and NAMES
 * arrays as the only mapping between the two. The none id keeps no digest object, so hash returns
 * a copy of its input. Each instance holds one MessageDigest, which is not for concurrent use.
 */
package com.seltavel.javarose.crypto.digests;

import com.seltavel.javarose.SGException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest by the library's id: 2240 SHA-1, 2260 SHA-256, 2270 SHA-384, 2280 SHA-512, and
 * 2209 for none (the data is already a digest and passes unchanged).
 */
public class SGDigest {
    /**
     * IDS and NAMES are parallel, so each index names one algorithm in both, and the two arrays
     * must change together.
     */
    private static final int[] IDS = { 2209, 2240, 2260, 2270, 2280 };
    private static final String[] NAMES = { "NONE", "SHA1", "SHA256", "SHA384", "SHA512" };

    private final int algorithm;
    private final String name;
    private final MessageDigest digest;

    public SGDigest(int algorithm) throws SGException {
        this(algorithm, true);
    }

    public SGDigest(int algorithm, boolean unused) throws SGException {
        this.algorithm = algorithm;
        // An unknown id throws SGException here, before any digest is looked up.
        this.name = NAMES[index(algorithm)];
        try {
            // Table names lack the hyphen the JDK expects, so SHA256 becomes SHA-256 here, while
            // NONE is never looked up.
            digest = algorithm == 2209 ? null : MessageDigest.getInstance(name.replace("SHA", "SHA-"));
        } catch (NoSuchAlgorithmException e) {
            throw new SGException("unknown digest " + name, e);
        }
    }

    /** By name: "SHA256", "SHA-256" or "sha256" all name SHA-256. */
    public SGDigest(String name, boolean unused) throws SGException {
        this(byName(name), unused);
    }

    private static int index(int algorithm) throws SGException {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == algorithm)
                return i;
        }
        throw new SGException("unknown digest " + algorithm);
    }

    private static int byName(String name) throws SGException {
        // Hyphens are removed and the letters upper-cased before matching, so "sha-384" finds
        // SHA384; a null name throws NullPointerException.
        String n = name.replace("-", "").toUpperCase();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(n))
                return IDS[i];
        }
        throw new SGException("unknown digest " + name);
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public String getAlgorithmName() {
        return name;
    }

    public byte[] hash(byte[] data) {
        // The none case returns a copy, so changes to the result never reach the caller's input.
        // digest() also resets the MessageDigest for the next call.
        return digest == null ? data.clone() : digest.digest(data);
    }

    public void reset() {
        if (digest != null)
            digest.reset();
    }
}
