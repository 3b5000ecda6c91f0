package kr.or.alvivik.openauth;

/**
 * Network connection or TLS failure. Not a KFTCBioOpenException: callers catch the two apart.
 */
public class KFTCBioOpenExceptionNetCon extends Exception {
    public KFTCBioOpenExceptionNetCon() {
        super();
    }

    public KFTCBioOpenExceptionNetCon(String message) {
        super(message);
    }
}
