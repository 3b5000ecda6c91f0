package com.seltavel.vestpin.util;

import android.util.Log;

/**
 * VestPin 로그
 */
public class Logger {

	private static final String TAG = "VestPin";

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
