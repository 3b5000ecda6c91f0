/*
 * Confirms a registered user with their PIN or fingerprint and answers with the userId and the
 * stored nick; nothing is changed.
 */
package com.seltavel.vestpin.operation;

import com.google.gson.JsonObject;
import com.seltavel.vestpin.exception.VFException;

/**
 * 사용자 인증: userId 의 PIN 또는 지문을 확인한다. 결과: userId, nick
 */
public class AuthOperation extends AbstractOperation {

	@Override
	protected void run() throws VFException {
		final String userId = require("userId");
		// An unknown userId stops here with USER_NOT_REGISTERED_ERROR, before any PIN check or
		// prompt.
		final JsonObject user = registeredUser(userId);

		verify(user, new Step() {
			@Override
			public void run() {
				JsonObject result = new JsonObject();
				result.addProperty("userId", userId);
				result.add("nick", user.get("nick"));
				answer(result);
			}
		});
	}
}
