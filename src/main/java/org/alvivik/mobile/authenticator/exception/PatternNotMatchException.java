/*
 * Checked exception signalling that the entered pattern differs; it carries only a message.
 */
package org.alvivik.mobile.authenticator.exception;

/**
 * 입력한 패턴이 등록된 패턴과 다름
 */
public class PatternNotMatchException extends Exception {

	public PatternNotMatchException(String message) {
		super(message);
	}
}
