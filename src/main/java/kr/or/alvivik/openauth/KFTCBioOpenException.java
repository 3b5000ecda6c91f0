package kr.or.alvivik.openauth;

/**
 * SDK failure; for a server refusal the message is the server's rspCode.
 */
public class KFTCBioOpenException extends Exception {
    public KFTCBioOpenException() {
        super();
    }

    public KFTCBioOpenException(String message) {
        super(message);
    }
}
