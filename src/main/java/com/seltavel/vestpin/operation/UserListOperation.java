/*
 * Answers with the users of the current service by parsing CryptoService's JSON text back into the
 * userList array; with no users the array is empty.
 */
package com.seltavel.vestpin.operation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltavel.vestpin.service.CryptoService;

/**
 * 사용자 목록: 현재 서비스에 등록된 사용자들. 결과: userList [{userId, nick, authType}]
 */
public class UserListOperation extends AbstractOperation {

	@Override
	protected void run() {
		JsonObject result = new JsonObject();
		result.add("userList", JsonParser.parseString(new CryptoService().getUserList(activity)));
		answer(result);
	}
}
