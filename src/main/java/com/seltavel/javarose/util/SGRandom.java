/*
 * Hands out random byte arrays from one shared SecureRandom.
 */
package com.seltavel.javarose.util;

import com.seltavel.javarose.SGException;

import java.security.SecureRandom;

/**
 * 난수 생성
 */
public class SGRandom {

	private static final SecureRandom random = new SecureRandom();

	public static byte[] getRandom(int length) throws SGException {
		// A length of zero or less is rejected; for example, -1 gives "invalid random length :
		// -1".
		if (length <= 0) {
			throw new SGException("invalid random length : " + length);
		}
		byte[] out = new byte[length];
		random.nextBytes(out);
		return out;
	}
}
