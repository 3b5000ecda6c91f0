/*
 * Single shared logger that writes errors to the Android log under one fixed tag.
 */
package com.seltavel.javarose.base.log;

import android.util.Log;

/** The library's log. */
public class SGLog {
    private static final String TAG = "javarose";
    private static final SGLog instance = new SGLog();

    public static SGLog getInstance() {
        return instance;
    }

    /** Logs an error; withTrace adds the caller's stack. */
    public void error(String message, boolean withTrace) {
        // The Throwable is created here only to carry the current call stack into the log entry;
        // it is never thrown.
        if (withTrace)
            Log.e(TAG, message, new Throwable(message));
        else
            Log.e(TAG, message);
    }
}
