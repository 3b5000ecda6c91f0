/*
 * Checked exception of the library, with or without an underlying cause.
 */
package com.seltavel.javarose;

/**
 * javarose 라이브러리의 오류
 */
public class SGException extends Exception {

	public SGException(String message) {
		super(message);
	}

	public SGException(String message, Throwable cause) {
		super(message, cause);
	}
}
