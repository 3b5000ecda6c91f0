/*
 * Checked exception for misuse of the library, with a message and an optional cause.
 */
package org.alvivik.mobile.exception;

/**
 * 라이브러리 사용(구현) 오류: 잘못된 파라메터, 초기화되지 않은 객체
 */
public class IllegalImplementException extends Exception {

	public IllegalImplementException(String message) {
		super(message);
	}

	public IllegalImplementException(String message, Throwable cause) {
		super(message, cause);
	}
}
