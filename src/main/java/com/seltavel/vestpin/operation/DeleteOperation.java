/*
 * Removes a registered user's signing key and stored info, then answers with the userId.
 */
package com.seltavel.vestpin.operation;

import com.google.gson.JsonObject;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.storage.KeyStorage;

/**
 * 사용자 삭제: userId 의 키 쌍과 정보를 지운다. 결과: userId
 */
public class DeleteOperation extends AbstractOperation {

	@Override
	protected void run() throws VFException {
		String userId = require("userId");
		// Only checks that the user exists; an unknown userId is answered as
		// USER_NOT_REGISTERED_ERROR and nothing is removed.
		registeredUser(userId);

		KeyStorage.deleteKey(userId);
		KeyStorage.deleteUser(activity, userId);

		JsonObject result = new JsonObject();
		result.addProperty("userId", userId);
		answer(result);
	}
}
