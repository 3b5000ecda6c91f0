/*
 * Reports the library version as a fixed string.
 */
package com.seltavel.vestpin;

/**
 * VestPin 라이브러리 버전
 */
public class VPVersion {

	private static final String VERSION = "1.0.0";

	public static String getVersion() {
		return VERSION;
	}
}
