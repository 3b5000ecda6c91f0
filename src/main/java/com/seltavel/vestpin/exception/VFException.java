/*
 * Checked exception that carries exactly one ErrorContents value; its message joins the code and
 * the text, and getErrorContents lets the web answer read the two separately.
 */
package com.seltavel.vestpin.exception;

/**
 * VestPin 오류. 오류 코드와 메시지는 ErrorContents 가 정한다.
 */
public class VFException extends Exception {

	/**
	 * Codes are grouped by range: 1xxx for request and state problems, 2xxx for user and
	 * authentication outcomes, 3xxx for key store and crypto failures.
	 */
	public enum ErrorContents {
		INPUT_IS_NULL_ERROR(1001, "input is null"),
		INVALID_INPUT_ERROR(1002, "invalid input"),
		ILLEGAL_STATE(1003, "illegal state"),
		UNKNOWN_OPERATION_ERROR(1004, "unknown operation"),
		USER_NOT_REGISTERED_ERROR(2001, "user is not registered"),
		PIN_MISMATCH_ERROR(2002, "pin mismatch"),
		FINGERPRINT_NOT_AVAILABLE_ERROR(2003, "fingerprint is not available"),
		FINGERPRINT_FAIL_ERROR(2004, "fingerprint authentication failed"),
		USER_CANCEL_ERROR(2005, "canceled by user"),
		KEY_STORE_ERROR(3001, "key store error"),
		CRYPTO_ERROR(3002, "crypto error");

		private final int code;
		private final String message;

		ErrorContents(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	private final ErrorContents errorContents;

	public VFException(ErrorContents errorContents) {
		// For example, INPUT_IS_NULL_ERROR gives the message "1001 : input is null".
		super(errorContents.getCode() + " : " + errorContents.getMessage());
		this.errorContents = errorContents;
	}

	public VFException(ErrorContents errorContents, Throwable cause) {
		super(errorContents.getCode() + " : " + errorContents.getMessage(), cause);
		this.errorContents = errorContents;
	}

	public ErrorContents getErrorContents() {
		return errorContents;
	}
}
