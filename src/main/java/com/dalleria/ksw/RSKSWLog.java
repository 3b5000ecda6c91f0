/*
 * Sends every message to the Android log under one fixed tag, with the caller's tag prefixed to
 * the text, so d("Cert", "ok") logs "Cert: ok".
 */
package com.dalleria.ksw;

import android.util.Log;

/** The certificate library's log. */
public class RSKSWLog {

    private static final String TAG = "RSKSW";

    public static void d(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void e(String tag, String message) {
        Log.e(TAG, tag + ": " + message);
    }

    public static void printStackTrace(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
    }
}
