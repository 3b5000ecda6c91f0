/*
 * Holds the int constants shared across the library: issue modes, mode bits for loading and saving
 * certificates, and error codes.
 */
package com.dalleria.ksw;

/** The library's constants and error codes. */
public class RSKSWDefine {
    // certificate issue modes (RSKSWCmp)
    public static final int RSKSWConstCertMode_DEFAULT = 0;
    /**
     * CERT_NEW and RSKSWConstCertMode_DEFAULT share the value 0.
     */
    public static final int CERT_NEW = 0;

    // certificate loading / saving modes (RSKSWCertManager), combined with "or"
    public static final int LOAD_NPKI = 1;
    /**
     * Each mode is a distinct power of two, so modes combine with "or"; LOAD_NPKI | LOAD_GPKI |
     * STORAGE_APP is 7, the manager's default loading mode.
     */
    public static final int LOAD_GPKI = 2;
    public static final int STORAGE_APP = 4;
    public static final int STORAGE_EXTERNAL = 8;

    // error codes
    public static final int ERR_NOT_ACTIVATED = -8013;
    /**
     * Every error code is negative, so a method that returns 0 on success can never confuse
     * success with a failure.
     */
    public static final int ERR_BAD_CERTIFICATE = -8030;
    public static final int ERR_NO_CERTIFICATE = -8031;
    public static final int ERR_NO_PRIVATE_KEY = -8032;
    public static final int ERR_WRONG_PASSWORD = -8033;
    public static final int ERR_KEY_ALGORITHM = -8034;
    public static final int ERR_SIGN = -8035;
    public static final int ERR_NO_RANDOM = -8036;
    public static final int ERR_BAD_ENCODING = -8037;
    public static final int ERR_PWD_TOO_SHORT = -8041;
    public static final int ERR_PWD_NO_LETTER = -8042;
    public static final int ERR_PWD_NO_DIGIT = -8043;
    public static final int ERR_PWD_NO_SPECIAL = -8044;
    public static final int ERR_STORAGE = -8051;
    public static final int ERR_UNKNOWN_ISSUER = -8052;
    public static final int ERR_LIST = -8062;
}
