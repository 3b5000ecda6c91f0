/*
 * Base for every web operation. process checks the WebView and Activity, fixes the current service
 * name, then calls the subclass's run. Subclasses read inputs with require, load users with
 * registeredUser, gate work behind verify or checkFingerprint, and reply through answer. Any
 * VFException from run becomes an error answer to the page instead of propagating. For fingerprint
 * users the work continues later on the UI thread, so run may return before anything is answered.
 */
package com.seltavel.vestpin.operation;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.fingerprint.FingerprintAuth;
import com.seltavel.vestpin.message.Request;
import com.seltavel.vestpin.service.CryptoService;
import com.seltavel.vestpin.storage.KeyStorage;
import com.seltavel.vestpin.storage.VestPinContract;

/**
 * 작업 공통: 서비스 이름 설정, 사용자 확인(PIN 또는 지문), 웹 페이지에 결과 전달.
 * 결과는 javascript:callback({...}); 으로, 오류는 {"errorCode":..,"errorMessage":..} 로 준다.
 */
public abstract class AbstractOperation implements IOperation {

	protected WebView webView;
	protected Activity activity;
	protected Request request;

	/** 사용자 확인 뒤에 이어서 할 일 */
	protected interface Step {
		void run() throws VFException;
	}

	@Override
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void process(Request request) throws VFException {
		// This check comes before the try, so a missing WebView or Activity is thrown to the
		// caller rather than answered to the page.
		if (webView == null || activity == null) {
			throw new VFException(VFException.ErrorContents.ILLEGAL_STATE);
		}
		this.request = request;

		try {
			String serviceName = request.getString("serviceName");
			// The hex form is stored statically and outlives this request, so a later request
			// without serviceName reuses it; for example, "svc" becomes "737663".
			if (serviceName != null && serviceName.length() > 0) {
				VestPinContract.setServiceName(CryptoService.hexEncode(serviceName.getBytes()));
			}
			if (VestPinContract.getServiceName() == null) {
				throw new VFException(VFException.ErrorContents.ILLEGAL_STATE);
			}
			run();
		} catch (VFException e) {
			answerError(e);
		}
	}

	protected abstract void run() throws VFException;

	/**
	 * Missing, non-primitive and empty inputs all raise INPUT_IS_NULL_ERROR.
	 */
	protected String require(String name) throws VFException {
		String value = request.getString(name);
		if (value == null || value.length() == 0) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}
		return value;
	}

	protected JsonObject registeredUser(String userId) throws VFException {
		JsonObject user = KeyStorage.getUser(activity, userId);
		if (user == null) {
			throw new VFException(VFException.ErrorContents.USER_NOT_REGISTERED_ERROR);
		}
		return user;
	}

	/** 사용자의 인증 방식(PIN 또는 지문)으로 확인한 뒤 next 를 실행 */
	protected void verify(JsonObject user, Step next) throws VFException {
		// Any authType other than "fingerprint" is treated as a PIN user and needs a pin input.
		if (CryptoService.AUTH_FINGERPRINT.equals(user.get("authType").getAsString())) {
			checkFingerprint(next);
		} else {
			if (!CryptoService.checkPin(user, require("pin"))) {
				throw new VFException(VFException.ErrorContents.PIN_MISMATCH_ERROR);
			}
			next.run();
		}
	}

	/** 지문 인증 화면을 띄우고, 인증되면 next 를 실행 */
	protected void checkFingerprint(final Step next) {
		// The prompt is a dialog, so it is built on the UI thread; this method returns before the
		// user responds.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new FingerprintAuth(activity, new FingerprintAuth.Listener() {
					@Override
					public void onSuccess() {
						// Runs later, from the prompt's callback and outside process's catch, so
						// errors have to be answered here.
						try {
							next.run();
						} catch (VFException e) {
							answerError(e);
						}
					}

					@Override
					public void onFail(VFException e) {
						answerError(e);
					}
				}).start();
			}
		});
	}

	/**
	 * Callback "onSign" with result {"userId":"u1"} loads javascript:onSign({"userId":"u1"}); the
	 * load runs on the UI thread, where WebView calls belong.
	 */
	protected void answer(JsonObject result) {
		// JSON 을 자바스크립트 객체로 넘긴다. javascript: URL 에서 % 가 풀리지 않도록 \u0025 로 쓴다
		final String js = "javascript:" + request.getCallback() + "("
				+ result.toString().replace("%", "\\u0025") + ");";
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	protected void answerError(VFException e) {
		JsonObject error = new JsonObject();
		error.addProperty("errorCode", e.getErrorContents().getCode());
		error.addProperty("errorMessage", e.getErrorContents().getMessage());
		answer(error);
	}
}
