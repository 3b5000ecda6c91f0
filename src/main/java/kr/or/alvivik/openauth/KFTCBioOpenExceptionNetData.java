package kr.or.alvivik.openauth;

/**
 * A server reply that can't be parsed or is of the wrong type. Not a KFTCBioOpenException: callers catch the two apart.
 */
public class KFTCBioOpenExceptionNetData extends Exception {
    public KFTCBioOpenExceptionNetData() {
        super();
    }

    public KFTCBioOpenExceptionNetData(String message) {
        super(message);
    }
}
