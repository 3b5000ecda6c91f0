/*
 * Keeps one process-wide instance and answers activation queries for each library part, which the
 * constants number 1, 2 and 4.
 */
package com.dalleria.ksw;

import android.content.Context;

/**
 * The library's activation (licence) state. Each part of the library asks for its own state
 * before it works. This project holds no licence for the library, so every part reports
 * RSKSWDefine.ERR_NOT_ACTIVATED.
 */
public class RSKSWLibrary {
    public static final int STATE_ACTIVATE_CERT = 1;
    public static final int STATE_ACTIVATE_ICRP = 2;
    public static final int STATE_ACTIVATE_FINCERT = 4;

    private static RSKSWLibrary instance;

    private RSKSWLibrary() {
    }

    /**
     * Creates the single instance lazily under the class lock; the context is not used.
     */
    public static synchronized RSKSWLibrary getInstance(Context context) {
        if (instance == null)
            instance = new RSKSWLibrary();
        return instance;
    }

    /** 0 or more when the part is activated; a negative error code otherwise. */
    public static int getLibraryState(int part) {
        // The part is ignored, so every caller gets the not-activated code whichever part it asks
        // about.
        return RSKSWDefine.ERR_NOT_ACTIVATED;
    }
}
