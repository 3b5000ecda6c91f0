/*
 * Converts between byte arrays and lowercase hex text, two digits per byte.
 */
package org.alvivik.mobile.util;

/**
 * 문자열 유틸리티
 */
public class StringUtil {

	/**
	 * 16진수 문자열을 byte 배열로 변환한다. null 은 빈 배열이 된다.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		// An odd length drops the last digit, so abc gives one byte, 0xab; a pair that is not hex
		// throws NumberFormatException.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * byte 배열을 16진수 문자열로 변환한다.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking prevents sign extension, so the byte -1 becomes ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
