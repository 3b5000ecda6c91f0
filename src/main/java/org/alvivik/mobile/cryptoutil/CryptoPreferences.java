/*
 * Static defaults that CryptoUtil joins with slashes into the Cipher transformation, here
 * AES/CBC/PKCS7Padding; callers use the padding getter's spelling as it stands.
 */
package org.alvivik.mobile.cryptoutil;

/**
 * 암호화 설정값. 대칭키 알고리즘, 운영모드, 패딩은 AndroidKeyStore 키 생성과 암복호화에 함께 쓰인다.
 */
public class CryptoPreferences {

	private static String symmetricAlgorithm = "AES";
	private static String symmetricMode = "CBC";
	private static String symmetricPadding = "PKCS7Padding";

	public static String getSymmetricAlgorithm() {
		return symmetricAlgorithm;
	}

	public static String getSymmetricMode() {
		return symmetricMode;
	}

	public static String getSymetricPadding() {
		return symmetricPadding;
	}
}
