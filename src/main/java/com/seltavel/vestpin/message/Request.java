/*
 * Immutable carrier of one parsed web request: the operation to run, the JavaScript function name
 * for the answer, and the full JSON body for input lookups.
 */
package com.seltavel.vestpin.message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seltavel.vestpin.operation.IOperation;

/**
 * 웹 페이지의 요청: 수행할 operation, 결과를 받을 자바스크립트 함수(callback), 입력값
 */
public class Request {

	private final IOperation operation;
	private final String callback;
	private final JsonObject body;

	public Request(IOperation operation, String callback, JsonObject body) {
		this.operation = operation;
		this.callback = callback;
		this.body = body;
	}

	public IOperation getOperation() {
		return operation;
	}

	public String getCallback() {
		return callback;
	}

	/** 입력값, 없거나 문자열이 아니면 null */
	public String getString(String name) {
		// Numbers and booleans come back as text, so "pin":123456 gives "123456"; arrays, objects
		// and JSON null give null.
		JsonElement e = body.get(name);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}
}
