/*
 * Checked exception for encryption and decryption failures, with an optional cause.
 */
package org.alvivik.mobile.cryptoutil.exception;

/**
 * 암복호화 오류
 */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
