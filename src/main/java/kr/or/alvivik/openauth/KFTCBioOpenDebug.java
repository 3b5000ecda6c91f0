package kr.or.alvivik.openauth;

import android.util.Log;

/**
 * SDK log output.
 */
public class KFTCBioOpenDebug {
    private static final String TAG = "KFTCBioOpen";

    public static void print(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
