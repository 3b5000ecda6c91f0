/*
 * Checked wrapper whose message is the cause's message, or null when the cause is null.
 */
package org.alvivik.mobile.authenticator.fingerprint.exception;

/**
 * 지문 키 저장소 / 암호화 처리 오류. 원인 예외를 그대로 담는다.
 */
public class FingerprintException extends Exception {

	public FingerprintException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
