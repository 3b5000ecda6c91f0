/*
 * Keeps each user's RSA signing key in AndroidKeyStore and their info as JSON text in private
 * SharedPreferences, both named through VestPinContract so they follow the current authority and
 * service. loadKeyStore must run first; until it succeeds, every key operation fails with
 * KEY_STORE_ERROR. User info operations need only a Context and work even when the key store did
 * not load.
 */
package com.seltavel.vestpin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.util.Logger;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

/**
 * 사용자 키 저장소. 키 쌍은 기기의 AndroidKeyStore 에, 사용자 정보(별명, 인증 방식, PIN 검증값)는
 * SharedPreferences 에 VestPinContract 의 이름으로 둔다.
 */
public class KeyStorage {

	private static final String PROVIDER = "AndroidKeyStore";

	private static KeyStore keyStore;

	public static void loadKeyStore() {
		// A failure is only logged, leaving keyStore null so that later calls report
		// KEY_STORE_ERROR.
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			keyStore = ks;
		} catch (Exception e) {
			Logger.debug("load key store fail : " + e);
		}
	}

	private static KeyStore getKeyStore() throws VFException {
		if (keyStore == null) {
			throw new VFException(VFException.ErrorContents.KEY_STORE_ERROR);
		}
		return keyStore;
	}

	/** 사용자의 서명 키 쌍을 만들어 저장하고 공개키를 돌려준다 */
	public static PublicKey generateKeyPair(String userId) throws VFException {
		// Called only to fail early with KEY_STORE_ERROR when the store never loaded; generation
		// itself goes through the provider.
		getKeyStore();
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
			// The key is sign-only, uses SHA-256 with PKCS#1 padding and is 2048 bits, matching
			// the SHA256withRSA signing in CryptoService; only the public key is returned.
			kpg.initialize(new KeyGenParameterSpec.Builder(VestPinContract.getKeyAlias(userId),
					KeyProperties.PURPOSE_SIGN)
					.setDigests(KeyProperties.DIGEST_SHA256)
					.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
					.setKeySize(2048)
					.build());
			return kpg.generateKeyPair().getPublic();
		} catch (Exception e) {
			throw new VFException(VFException.ErrorContents.KEY_STORE_ERROR, e);
		}
	}

	public static PrivateKey getPrivateKey(String userId) throws VFException {
		try {
			PrivateKey key = (PrivateKey) getKeyStore().getKey(VestPinContract.getKeyAlias(userId), null);
			// An alias with no entry gives null, which is reported as USER_NOT_REGISTERED_ERROR.
			if (key == null) {
				throw new VFException(VFException.ErrorContents.USER_NOT_REGISTERED_ERROR);
			}
			return key;
		} catch (VFException e) {
			throw e;
		} catch (Exception e) {
			throw new VFException(VFException.ErrorContents.KEY_STORE_ERROR, e);
		}
	}

	public static void deleteKey(String userId) throws VFException {
		try {
			getKeyStore().deleteEntry(VestPinContract.getKeyAlias(userId));
		} catch (VFException e) {
			throw e;
		} catch (Exception e) {
			throw new VFException(VFException.ErrorContents.KEY_STORE_ERROR, e);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(VestPinContract.getPreferencesName(), Context.MODE_PRIVATE);
	}

	public static void saveUser(Context context, String userId, JsonObject info) {
		// apply() updates the in-memory values at once and writes to disk in the background.
		prefs(context).edit().putString(VestPinContract.getUserPrefix() + userId, info.toString()).apply();
	}

	/** 등록된 사용자 정보, 없으면 null */
	public static JsonObject getUser(Context context, String userId) {
		String value = prefs(context).getString(VestPinContract.getUserPrefix() + userId, null);
		return value == null ? null : JsonParser.parseString(value).getAsJsonObject();
	}

	public static void deleteUser(Context context, String userId) {
		prefs(context).edit().remove(VestPinContract.getUserPrefix() + userId).apply();
	}

	/** 현재 서비스에 등록된 사용자들 (userId 를 더한 사용자 정보) */
	public static JsonArray getUsers(Context context) {
		JsonArray users = new JsonArray();
		String prefix = VestPinContract.getUserPrefix();
		for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
			// Keys of other services have other prefixes and are skipped; with prefix "737663/",
			// the key "737663/u1" yields userId "u1".
			if (entry.getKey().startsWith(prefix)) {
				JsonObject info = JsonParser.parseString(String.valueOf(entry.getValue())).getAsJsonObject();
				info.addProperty("userId", entry.getKey().substring(prefix.length()));
				users.add(info);
			}
		}
		return users;
	}
}
