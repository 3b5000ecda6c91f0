/*
 * Encrypt and decrypt share one helper that builds a new Cipher on every call and processes the
 * whole input at once with doFinal.
 */
package org.alvivik.mobile.cryptoutil.util;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.alvivik.mobile.cryptoutil.CryptoPreferences;
import org.alvivik.mobile.cryptoutil.exception.CryptoException;

/**
 * 대칭키 암복호화. CryptoPreferences 의 알고리즘/모드/패딩과 호출 측 고정 IV(0으로 채운 블록)를 쓴다.
 */
public class CryptoUtil {

	/**
	 * The IV length, matching the 16-byte AES block.
	 */
	private static final int BLOCK_SIZE = 16;

	public static byte[] symmetricEncrypt(Key key, byte[] plain) throws CryptoException {
		return symmetric(Cipher.ENCRYPT_MODE, key, plain);
	}

	public static byte[] symmetricDecrypt(Key key, byte[] encrypted) throws CryptoException {
		return symmetric(Cipher.DECRYPT_MODE, key, encrypted);
	}

	private static byte[] symmetric(int mode, Key key, byte[] data) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(CryptoPreferences.getSymmetricAlgorithm() + "/"
				+ CryptoPreferences.getSymmetricMode() + "/" + CryptoPreferences.getSymetricPadding());
			// Both directions use the same IV, which CBC decryption needs in order to restore the
			// first block.
			cipher.init(mode, key, new IvParameterSpec(new byte[BLOCK_SIZE]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoException("대칭키 " + (mode == Cipher.ENCRYPT_MODE ? "암호화" : "복호화") + " 실패", e);
		}
	}
}
