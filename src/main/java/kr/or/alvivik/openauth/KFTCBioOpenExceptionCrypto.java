package kr.or.alvivik.openauth;

/**
 * Encryption, decryption or key failure. Not a KFTCBioOpenException: callers catch the two apart.
 */
public class KFTCBioOpenExceptionCrypto extends Exception {
    public KFTCBioOpenExceptionCrypto() {
        super();
    }

    public KFTCBioOpenExceptionCrypto(String message) {
        super(message);
    }
}
