/*
 * Checked exception for network communication failures, optionally wrapping the cause.
 */
package org.alvivik.mobile.exception;

/**
 * 네트워크 통신 오류
 */
public class NetworkIOException extends Exception {

	public NetworkIOException(String message) {
		super(message);
	}

	public NetworkIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
