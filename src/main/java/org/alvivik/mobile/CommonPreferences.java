/*
 * Holds library-wide defaults as private static fields with getters only, so callers always read
 * the values shown here. These are the ko locale, UTF-8 encoding, no acceptance of unverified SSL
 * certificates, connect, write and read timeouts of 10, 10 and 30 seconds, and three network
 * retries.
 */
package org.alvivik.mobile;

/**
 * 라이브러리 공통 설정값
 */
public class CommonPreferences {

	/** 리소스 문자열 언어 */
	private static String locale = "ko";
	/** 문자열 인코딩 */
	private static String encoding = "UTF-8";
	/** 인증되지 않은 SSL 인증서 허용 여부 */
	private static boolean acceptUncertificatedSSL = false;
	/** 통신 타임아웃(초) */
	private static int connectTimeoutSec = 10;
	private static int writeTimeoutSec = 10;
	private static int readTimeoutSec = 30;
	/** 통신 재시도 횟수 */
	private static int networkRetryCount = 3;

	public static String getLocale() {
		return locale;
	}

	public static String getEncoding() {
		return encoding;
	}

	public static boolean isAcceptUncertificatedSSL() {
		return acceptUncertificatedSSL;
	}

	public static int getConnectTimeoutSec() {
		return connectTimeoutSec;
	}

	public static int getWriteTimeoutSec() {
		return writeTimeoutSec;
	}

	public static int getReadTimeoutSec() {
		return readTimeoutSec;
	}

	public static int getNetworkRetryCount() {
		return networkRetryCount;
	}
}
