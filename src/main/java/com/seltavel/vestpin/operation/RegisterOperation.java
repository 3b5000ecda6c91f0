/*
 * Registers a user under the current service. It builds the stored info, then a step that makes
 * the key pair, saves the info and answers with the public key. PIN users run the step at once.
 * Fingerprint users run it only after a successful prompt, so a failed prompt stores nothing.
 */
package com.seltavel.vestpin.operation;

import com.google.gson.JsonObject;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.service.CryptoService;
import com.seltavel.vestpin.storage.KeyStorage;

import java.security.PublicKey;

/**
 * 사용자 등록: userId, nick, authType(pin 또는 fingerprint), pin.
 * 지문 사용자는 지문을 확인한 뒤 키 쌍을 만든다. 결과: userId, nick, publicKey(X.509, Base64)
 */
public class RegisterOperation extends AbstractOperation {

	@Override
	protected void run() throws VFException {
		final String userId = require("userId");
		final String nick = require("nick");
		String authType = request.getString("authType");
		// A missing authType means PIN; any other unrecognized value is INVALID_INPUT_ERROR.
		if (authType == null) {
			authType = CryptoService.AUTH_PIN;
		}

		final JsonObject user;
		if (CryptoService.AUTH_PIN.equals(authType)) {
			user = CryptoService.newUser(nick, authType, require("pin"));
		} else if (CryptoService.AUTH_FINGERPRINT.equals(authType)) {
			user = CryptoService.newUser(nick, authType, null);
		} else {
			throw new VFException(VFException.ErrorContents.INVALID_INPUT_ERROR);
		}

		Step register = new Step() {
			@Override
			public void run() throws VFException {
				// The key is generated before the info is saved, so a key store failure leaves no
				// stored info; saving an existing userId overwrites that user's info.
				PublicKey publicKey = KeyStorage.generateKeyPair(userId);
				KeyStorage.saveUser(activity, userId, user);

				JsonObject result = new JsonObject();
				result.addProperty("userId", userId);
				result.addProperty("nick", nick);
				result.addProperty("publicKey", CryptoService.base64(publicKey.getEncoded()));
				answer(result);
			}
		};

		if (CryptoService.AUTH_FINGERPRINT.equals(authType)) {
			checkFingerprint(register);
		} else {
			register.run();
		}
	}
}
