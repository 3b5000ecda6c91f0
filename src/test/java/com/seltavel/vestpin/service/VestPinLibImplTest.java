/*
 * Drives VestPinLibImpl the way a page does. operation() takes a JSON request naming op, callback
 * and serviceName, and the library answers by loading "javascript:<callback>(<json>);" in the
 * WebView, which answer() reads back. register creates an RSA key pair per user, and users are
 * kept per service; auth, sign, delete and userList act on those users, while fingerprint
 * operations answer only after the sensor reports. Later tests cover the reqSign/onData round trip
 * and the WebViewClients that webViewInit and reqAuth install.
 */
package com.seltavel.vestpin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltavel.vestpin.exception.VFException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import host.AndroidKeyStoreProvider;

/** The page's operation(request) through RequestParser and its IOperation to the page's answer. */
@RunWith(RobolectricTestRunner.class)
public class VestPinLibImplTest {

	private Activity activity;
	private WebView webView;
	private VestPinLibImpl lib;
	/**
	 * Used for reqAuth in tests that only look at the WebViewClient it installs.
	 */
	private final VestPinCallback ignored = new VestPinCallback() {
		@Override public void onSuccess(String value) { }
		@Override public void onError(String value) { }
	};

	@Before
	public void setUp() {
		AndroidKeyStoreProvider.install();
		activity = Robolectric.buildActivity(Activity.class).create().get();
		webView = new WebView(activity);
		lib = new VestPinLibImpl(activity, webView, "lina.vestpin");
	}

	/** Calls operation() as the page does and returns the JSON that the page's callback got. */
	private JsonObject call(String op, String... pairs) {
		JsonObject req = new JsonObject();
		req.addProperty("op", op);
		req.addProperty("callback", "vp.onResult");
		req.addProperty("serviceName", "lina");
		// Keys and values alternate, and a later addProperty with the same name replaces the
		// earlier one, so a test can pass its own serviceName.
		for (int i = 0; i < pairs.length; i += 2) {
			req.addProperty(pairs[i], pairs[i + 1]);
		}
		lib.operation(req.toString());
		return answer();
	}

	private JsonObject answer() {
		String js = shadowOf(webView).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:vp.onResult(") && js.endsWith(");"));
		// "javascript:vp.onResult(" is 23 characters and ");" is 2, so the substring is exactly
		// the JSON handed to the callback.
		return JsonParser.parseString(js.substring(23, js.length() - 2)).getAsJsonObject();
	}

	private JsonObject register(String userId, String pin) {
		return call("register", "userId", userId, "nick", "nick-" + userId, "authType", "pin", "pin", pin);
	}

	private static int code(VFException.ErrorContents e) {
		return e.getCode();
	}

	@Test
	public void register_makesKeyPairAndAnswersPublicKey() throws Exception {
		JsonObject res = register("u1", "123456");
		assertEquals("u1", res.get("userId").getAsString());
		assertEquals("nick-u1", res.get("nick").getAsString());
		// The public key arrives as unwrapped Base64 over an X.509 SubjectPublicKeyInfo encoding.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(res.get("publicKey").getAsString(), Base64.NO_WRAP)));
		assertEquals("RSA", key.getAlgorithm());
	}

	@Test
	public void auth_withRightPin_answersUser() {
		register("u1", "123456");
		JsonObject res = call("auth", "userId", "u1", "pin", "123456");
		assertEquals("u1", res.get("userId").getAsString());
		assertEquals("nick-u1", res.get("nick").getAsString());
	}

	@Test
	public void sign_signsChallengeWithRegisteredKey() throws Exception {
		String publicKey = register("u1", "123456").get("publicKey").getAsString();
		JsonObject res = call("sign", "userId", "u1", "pin", "123456", "challenge", "nonce-42");

		// The signature verifies as SHA256withRSA over the challenge's UTF-8 bytes under the key
		// register returned, so sign used that user's private key.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))));
		verifier.update("nonce-42".getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.decode(res.get("signature").getAsString(), Base64.NO_WRAP)));
	}

	@Test
	public void delete_removesUser() {
		register("u1", "123456");
		assertEquals("u1", call("delete", "userId", "u1").get("userId").getAsString());
		assertEquals(code(VFException.ErrorContents.USER_NOT_REGISTERED_ERROR),
				call("auth", "userId", "u1", "pin", "123456").get("errorCode").getAsInt());
	}

	@Test
	public void userList_listsUsersOfTheServiceWithoutPinData() throws Exception {
		register("u1", "123456");
		register("u2", "654321");
		// u3 belongs to another service, so the list for the default service leaves it out.
		call("register", "userId", "u3", "nick", "other", "pin", "1", "serviceName", "other");

		JsonArray list = call("userList").getAsJsonArray("userList");
		assertEquals(2, list.size());
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			JsonObject user = list.get(i).getAsJsonObject();
			ids.add(user.get("userId").getAsString());
			assertEquals("pin", user.get("authType").getAsString());
			assertNull(user.get("pinHash"));
		}
		assertTrue(ids.contains("u1") && ids.contains("u2"));
		// getUserList gives the same array as the userList operation, as JSON text.
		assertEquals(list.toString(), lib.getUserList("lina"));
	}

	@Test
	public void fingerprint_registerOnTouch_authFailsAfterMaxCount() {
		ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);

		lib.operation("{\"op\":\"register\",\"callback\":\"vp.onResult\",\"serviceName\":\"lina\","
				+ "\"userId\":\"f1\",\"nick\":\"finger\",\"authType\":\"fingerprint\"}");
		// A fingerprint register loads no answer until the sensor reports a match.
		assertNull(shadowOf(webView).getLastLoadedUrl());
		sensor.authenticationSucceeds();
		assertEquals("f1", answer().get("userId").getAsString());

		// The JSON returned here is not used. The answer that counts is read after MAX_CNT failed
		// touches, which end the auth with FINGERPRINT_FAIL_ERROR.
		call("auth", "userId", "f1");
		for (int i = 0; i < com.seltavel.vestpin.fingerprint.Constant.MAX_CNT; i++) {
			sensor.authenticationFails();
		}
		assertEquals(code(VFException.ErrorContents.FINGERPRINT_FAIL_ERROR), answer().get("errorCode").getAsInt());
	}

	@Test
	public void malformedRequest_isNotAnswered() {
		lib.operation("{op:register, callback:");
		// Unparsable JSON loads nothing, so the page gets no answer, not even an error callback.
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void unknownOperation_isNotAnswered() {
		lib.operation("{\"op\":\"export\",\"callback\":\"vp.onResult\",\"serviceName\":\"lina\"}");
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void wrongPin_answersMismatchAndSignsNothing() {
		register("u1", "123456");
		JsonObject res = call("sign", "userId", "u1", "pin", "000000", "challenge", "c");
		assertEquals(code(VFException.ErrorContents.PIN_MISMATCH_ERROR), res.get("errorCode").getAsInt());
		assertNull(res.get("signature"));
	}

	@Test
	public void reqSign_runsPageFunctionAndOnDataAnswersCallback() throws Exception {
		final List<String> got = new ArrayList<>();
		VestPinCallback cb = new VestPinCallback() {
			@Override public void onSuccess(String value) { got.add("ok " + value); }
			@Override public void onError(String value) { got.add("error " + value); }
		};
		try {
			lib.reqSign("c1", cb);
			// Without a URL, reqSign throws ILLEGAL_STATE instead of loading anything.
			fail("the URL is unset");
		} catch (VFException e) {
			assertEquals(VFException.ErrorContents.ILLEGAL_STATE, e.getErrorContents());
		}

		lib.setUrl("file:///android_asset/vestpin.html");
		lib.reqSign("it's", cb);
		assertEquals("file:///android_asset/vestpin.html", shadowOf(webView).getLastLoadedUrl());
		// ReqSign runs only after onPageFinished, with its argument single-quoted and the
		// apostrophe escaped: it's becomes 'it\'s'.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/vestpin.html");
		assertEquals("javascript:ReqSign('it\\'s');", shadowOf(webView).getLastLoadedUrl());

		// onData takes URI-encoded JSON. One carrying errorCode goes to onError; the one with a
		// signature goes to onSuccess.
		lib.onData(Uri.encode("{\"signature\":\"s\"}"));
		lib.onData(Uri.encode("{\"errorCode\":7,\"errorMessage\":\"no\"}"));
		assertTrue(got.get(0).startsWith("ok "));
		assertTrue(got.get(1).startsWith("error "));
	}

	@Test
	public void sslError_isCancelledAlsoOnContinue() throws Exception {
		final List<String> got = new ArrayList<>();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { got.add("proceed"); }
			@Override public void cancel() { got.add("cancel"); }
		};
		lib.setUrl("https://vestpin.example/pin.html");
		lib.webViewInit();
		// The first round uses the client from webViewInit and the second the one reqAuth
		// installs. Each SSL error raises a dialog whose positive button, once the looper runs its
		// handler, still cancels.
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				lib.reqAuth(ignored);
			}
			shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[cancel, cancel]", got.toString());
	}

	@Test
	public void navigation_staysOnTheSiteOfTheUrl() throws Exception {
		lib.setUrl("https://vestpin.example/pin.html");
		lib.webViewInit();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The webViewInit client blocks another host and loads nothing, but loads a page on the
		// same host itself.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/pin.html"));
		assertNull(shadowOf(webView).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(webView, "https://vestpin.example/next.html");
		assertEquals("https://vestpin.example/next.html", shadowOf(webView).getLastLoadedUrl());

		// reqAuth installs a new client that still blocks other hosts but returns false for the
		// same host, leaving that load to the WebView.
		lib.reqAuth(ignored);
		client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/pin.html"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://vestpin.example/next.html"));
	}
}
