/*
 * Checked exception for device conditions the code cannot work with; AuthenticatorCryptoUtil
 * throws it for missing algorithms and encodings.
 */
package org.alvivik.mobile.exception;

/**
 * 처리 불가능한 단말 환경: 키 저장소, 알고리즘, 권한
 */
public class UnprocessableEnvironmentException extends Exception {

	public UnprocessableEnvironmentException(String message) {
		super(message);
	}

	public UnprocessableEnvironmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
