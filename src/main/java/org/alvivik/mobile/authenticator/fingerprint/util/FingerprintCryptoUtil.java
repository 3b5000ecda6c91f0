/*
 * Produces a fresh random token for fingerprint registration by filling 32 bytes from SecureRandom
 * and hex-encoding them.
 */
package org.alvivik.mobile.authenticator.fingerprint.util;

import java.security.SecureRandom;

import org.alvivik.mobile.authenticator.fingerprint.exception.FingerprintException;

/**
 * 지문 인증용 암호 유틸리티
 */
public class FingerprintCryptoUtil {

	private static final int RANDOM_SIZE = 32;

	/**
	 * 지문 등록 시 암호화해 저장할 랜덤 텍스트(16진수 문자열)를 만든다.
	 */
	public static String makeRandom() throws FingerprintException {
		try {
			byte[] random = new byte[RANDOM_SIZE];
			new SecureRandom().nextBytes(random);
			StringBuilder sb = new StringBuilder();
			for (byte b : random) {
				// Masking with 0xff avoids sign extension, so each byte gives exactly two digits
				// and 32 bytes give 64 characters; e.g. the byte -1 becomes ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new FingerprintException(e);
		}
	}
}
