/*
 * Checked exception signalling that no pattern is registered; it carries only a message.
 */
package org.alvivik.mobile.authenticator.exception;

/**
 * 등록된 패턴(암호화키)이 없음
 */
public class PatternNotExistException extends Exception {

	public PatternNotExistException(String message) {
		super(message);
	}
}
