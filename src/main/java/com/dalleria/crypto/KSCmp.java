/*
 * Reads what the KSNative singleton left from its last CMP exchange (the issued certificate, the
 * encrypted private key and the error text) and throws RSKSWException when a result is missing.
 * The key-management getters always throw, since no such pair is kept.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

/** What the CMP engine (KSNative) got from the CA in the last exchange, for RSKSWCmp. */
public class KSCmp {
    public static final int ERR_NO_CERT = -8711;
    public static final int ERR_NO_KEY = -8712;
    public static final int ERR_NO_KM = -8713;

    /** CA codes of SignKorea (3xx), which take the same TCP framing as 200 and 400. */
    public static boolean IS_SIGNKOREA(int caName) {
        // Integer division keeps the hundreds digit: 345 / 100 is 3, so true, while 400 / 100 is 4
        // and 299 / 100 is 2, so false.
        return caName / 100 == 3;
    }

    public byte[] getUserCertFromServer() throws RSKSWException {
        // Set by KSNative.cmp_dPKIMessage once an ir or kur answer checks out, and cleared by each
        // new init, so it is null before then.
        byte[] cert = KSNative.getInstance().userCert;
        if (cert == null)
            throw new RSKSWException(ERR_NO_CERT, "no certificate from the CA");
        return cert;
    }

    /** The private key of the issued certificate, encrypted under the user's password (cmpFinal). */
    public byte[] getUserKeyFromServer() throws RSKSWException {
        // Null until KSNative.cmpFinal has run after an issued certificate, so cmpFinal must come
        // before this call.
        byte[] key = KSNative.getInstance().userKey;
        if (key == null)
            throw new RSKSWException(ERR_NO_KEY, "no private key");
        return key;
    }

    /** The CA issues no key-management pair here. */
    public byte[] getKmCertFromServer() throws RSKSWException {
        throw new RSKSWException(ERR_NO_KM, "no key-management certificate");
    }

    public byte[] getKmKeyFromServer() throws RSKSWException {
        throw new RSKSWException(ERR_NO_KM, "no key-management private key");
    }

    public String getCmpError() {
        return KSNative.getInstance().errMsg;
    }
}
