/*
 * Derives keys, key names and tokens by hashing byte inputs with SHA-256 through the shared sha256
 * helper, and makes random hex values. A missing digest algorithm or text encoding is reported as
 * UnprocessableEnvironmentException.
 */
package org.alvivik.mobile.authenticator.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.alvivik.mobile.CommonPreferences;
import org.alvivik.mobile.exception.UnprocessableEnvironmentException;
import org.alvivik.mobile.util.StringUtil;

/**
 * 인증기 키/토큰 생성. inputs 는 [0] Client Salt, [1] 사용자가 그린 패턴 값 순서이다.
 */
public class AuthenticatorCryptoUtil {

	/**
	 * Salt 와 패턴에서 AES-128 키를 만든다: SHA-256(salt || pattern) 의 앞 16 byte.
	 */
	public static byte[] makeAesKey(byte[][] inputs) throws UnprocessableEnvironmentException {
		// SHA-256 yields 32 bytes; only the first 16 are copied and the rest are discarded.
		byte[] key = new byte[16];
		System.arraycopy(sha256(inputs), 0, key, 0, key.length);
		return key;
	}

	/**
	 * Salt 와 패턴에서 키 저장소 키 이름을 만든다: SHA-256(SHA-256(salt || pattern)) 의 16진수 문자열.
	 */
	public static byte[] makeAuthKey(byte[][] inputs) throws UnprocessableEnvironmentException {
		try {
			// The inner digest is hashed again as a single input, then its 64-character hex form
			// is encoded with the charset that CommonPreferences.getEncoding names.
			return StringUtil.byteArrayToHexString(sha256(new byte[][]{sha256(inputs)}))
				.getBytes(CommonPreferences.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new UnprocessableEnvironmentException("알고리즘 미지원 - " + e.getMessage(), e);
		}
	}

	/**
	 * 인증 토큰: SHA-256(패키지명 || 단말 랜덤값 || 패턴).
	 */
	public static byte[] makeAuthToken(Context context, String randomValue, byte[] drawValues)
		throws UnprocessableEnvironmentException {
		try {
			// The package name and the random value enter as encoded text and the pattern as raw
			// bytes, in that order, so changing any of them changes the token.
			return sha256(new byte[][]{context.getPackageName().getBytes(CommonPreferences.getEncoding()),
				randomValue.getBytes(CommonPreferences.getEncoding()), drawValues});
		} catch (UnsupportedEncodingException e) {
			throw new UnprocessableEnvironmentException("알고리즘 미지원 - " + e.getMessage(), e);
		}
	}

	/**
	 * 패턴 등록 시 저장할 단말 랜덤값(16진수 문자열)
	 */
	public static String makeRandomValue() {
		// 32 random bytes give a 64-character hex string.
		byte[] random = new byte[32];
		new SecureRandom().nextBytes(random);
		return StringUtil.byteArrayToHexString(random);
	}

	private static byte[] sha256(byte[][] inputs) throws UnprocessableEnvironmentException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Updating with each array in turn equals hashing their concatenation; no separator is
			// added between inputs.
			for (byte[] input : inputs) {
				digest.update(input);
			}
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new UnprocessableEnvironmentException("알고리즘 미지원 - " + e.getMessage(), e);
		}
	}
}
