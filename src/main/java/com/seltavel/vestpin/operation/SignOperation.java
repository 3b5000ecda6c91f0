/*
 * Signs a challenge for a registered user once their PIN or fingerprint is confirmed, echoing the
 * userId and challenge along with the Base64 signature.
 */
package com.seltavel.vestpin.operation;

import com.google.gson.JsonObject;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.service.CryptoService;

/**
 * 서명: userId 의 PIN 또는 지문을 확인하고 challenge 에 서명한다. 결과: userId, challenge, signature
 */
public class SignOperation extends AbstractOperation {

	@Override
	protected void run() throws VFException {
		final String userId = require("userId");
		final String challenge = require("challenge");
		JsonObject user = registeredUser(userId);

		verify(user, new Step() {
			@Override
			public void run() throws VFException {
				JsonObject result = new JsonObject();
				result.addProperty("userId", userId);
				result.addProperty("challenge", challenge);
				// With the 2048-bit RSA keys from KeyStorage, the signature is 256 bytes, which is
				// 344 Base64 characters.
				result.addProperty("signature", CryptoService.sign(userId, challenge));
				answer(result);
			}
		});
	}
}
