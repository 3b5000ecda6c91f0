/*
 * Each handler holds one key: sign needs a private key and verify a public key, and both report
 * failure as SGException.
 */
package com.seltavel.javarose.service;

import com.seltavel.javarose.SGException;

/** Signs data, or verifies a signature over it, with one key. */
public interface SignHandler {
    byte[] sign(byte[] data) throws SGException;

    boolean verify(byte[] data, byte[] signature) throws SGException;
}
