/*
 * Static helpers for user secrets and signatures. newUser stores a salted PBKDF2 value instead of
 * the PIN, and checkPin recomputes it. sign uses the user's key from KeyStorage, and getUserList
 * exposes only public fields. Service names are hex-encoded; stored and returned bytes use Base64
 * without line breaks.
 */
package com.seltavel.vestpin.service;

import android.app.Activity;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.storage.KeyStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 사용자 키로 하는 암호 처리: PIN 검증값, 서명, 사용자 목록
 */
public class CryptoService {

	public static final String AUTH_PIN = "pin";
	public static final String AUTH_FINGERPRINT = "fingerprint";

	private static final int PIN_ITERATION = 10000;

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Each byte gives two lowercase digits, high nibble first; the mask undoes sign extension, so
	 * byte 0xA5 becomes "a5" and "svc" becomes "737663".
	 */
	public static String hexEncode(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	public static String base64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** 현재 서비스에 등록된 사용자 목록 (JSON 배열: userId, nick, authType) */
	public String getUserList(Activity activity) {
		JsonArray list = new JsonArray();
		for (JsonElement e : KeyStorage.getUsers(activity)) {
			JsonObject info = e.getAsJsonObject();
			// Copies only three fields, so pinSalt and pinHash stay out of the list.
			JsonObject user = new JsonObject();
			user.add("userId", info.get("userId"));
			user.add("nick", info.get("nick"));
			user.add("authType", info.get("authType"));
			list.add(user);
		}
		return list.toString();
	}

	/** 저장할 사용자 정보. PIN 사용자는 PIN 대신 솔트와 PBKDF2 검증값을 둔다 */
	public static JsonObject newUser(String nick, String authType, String pin) throws VFException {
		JsonObject user = new JsonObject();
		user.addProperty("nick", nick);
		user.addProperty("authType", authType);
		if (AUTH_PIN.equals(authType)) {
			// A new 16-byte salt per user, stored as 24 Base64 characters, makes equal PINs store
			// different hashes.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			user.addProperty("pinSalt", base64(salt));
			user.addProperty("pinHash", base64(pinHash(pin, salt)));
		}
		return user;
	}

	public static boolean checkPin(JsonObject user, String pin) throws VFException {
		byte[] salt = Base64.decode(user.get("pinSalt").getAsString(), Base64.NO_WRAP);
		byte[] hash = Base64.decode(user.get("pinHash").getAsString(), Base64.NO_WRAP);
		// Compares in constant time the stored 32-byte value with one derived from the given pin
		// and the stored salt.
		return MessageDigest.isEqual(hash, pinHash(pin, salt));
	}

	private static byte[] pinHash(String pin, byte[] salt) throws VFException {
		try {
			// 10000 rounds of HMAC-SHA256 with a 256-bit output give 32 bytes, which is 44 Base64
			// characters.
			PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, PIN_ITERATION, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new VFException(VFException.ErrorContents.CRYPTO_ERROR, e);
		}
	}

	/** 사용자의 개인키로 challenge 에 서명 (SHA256withRSA, Base64) */
	public static String sign(String userId, String challenge) throws VFException {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(KeyStorage.getPrivateKey(userId));
			signature.update(challenge.getBytes(StandardCharsets.UTF_8));
			return base64(signature.sign());
		} catch (VFException e) {
			throw e;
		} catch (Exception e) {
			throw new VFException(VFException.ErrorContents.CRYPTO_ERROR, e);
		}
	}
}
