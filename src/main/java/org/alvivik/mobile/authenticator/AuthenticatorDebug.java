/*
 * Writes debug-level lines under one tag; a null message is logged as the text null.
 */
package org.alvivik.mobile.authenticator;

import android.util.Log;

/**
 * 인증기 디버그 로그
 */
public class AuthenticatorDebug {

	private static final String TAG = "Authenticator";

	public static void print(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
