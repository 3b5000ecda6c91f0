/*
 * Turns a JSON request string into a Request by reading op and callback and asking
 * OperationFactory for the matching operation. The whole object, including op and callback, stays
 * as the input body.
 */
package com.seltavel.vestpin.message;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.operation.OperationFactory;

/**
 * 요청 문자열(JSON: op, callback, 입력값)을 Request 로 바꾼다.
 * 예: {"op":"sign","callback":"onSign","serviceName":"svc","userId":"u1","pin":"123456","challenge":"..."}
 */
public class RequestParser {

	private final OperationFactory factory;

	public RequestParser(OperationFactory factory) {
		this.factory = factory;
	}

	public Request parse(String request) throws VFException {
		// Null or empty text is INPUT_IS_NULL_ERROR; malformed JSON, or a top-level array or plain
		// value, becomes INVALID_INPUT_ERROR through the catch below.
		if (request == null || request.length() == 0) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		JsonObject body;
		try {
			body = JsonParser.parseString(request).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new VFException(VFException.ErrorContents.INVALID_INPUT_ERROR, e);
		}

		String op = getString(body, "op");
		String callback = getString(body, "callback");
		// Both names are required; an unknown op passes this check and then fails in the factory
		// with UNKNOWN_OPERATION_ERROR.
		if (op == null || callback == null) {
			throw new VFException(VFException.ErrorContents.INVALID_INPUT_ERROR);
		}

		return new Request(factory.create(op), callback, body);
	}

	private static String getString(JsonObject body, String name) {
		JsonElement e = body.get(name);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}
}
