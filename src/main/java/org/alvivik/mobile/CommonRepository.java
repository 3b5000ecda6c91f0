/*
 * Keeps one shared LogUtil that writes to the Android log under a single tag.
 */
package org.alvivik.mobile;

import android.util.Log;

/**
 * 라이브러리 공통 객체 저장소
 */
public class CommonRepository {

	private static final LogUtil logUtil = new LogUtil();

	public static LogUtil getLogUtil() {
		return logUtil;
	}

	/**
	 * 라이브러리 로그 출력
	 */
	public static class LogUtil {
		private static final String TAG = "alvivik";

		public void info(String message) {
			// String.valueOf turns a null message into the text null, so Log never receives a null
			// string.
			Log.i(TAG, String.valueOf(message));
		}

		public void warn(String message) {
			Log.w(TAG, String.valueOf(message));
		}

		public void error(String message, Throwable t) {
			Log.e(TAG, String.valueOf(message), t);
		}
	}
}
