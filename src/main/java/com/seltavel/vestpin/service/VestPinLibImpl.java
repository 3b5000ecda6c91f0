/*
 * Bridges a host Activity and a WebView to a web page that performs VestPin registration,
 * authentication, deletion, signing and user-list requests. A caller sets the page with setUrl,
 * then calls one of the req* methods, which go through doRequest. doRequest loads the page and,
 * once it finishes, invokes the matching JavaScript function. The page answers through the
 * "vestfin" JavaScript interface, either via operation, which dispatches a parsed Request to an
 * IOperation, or via onData, which routes a JSON result to the stored callback. Many settings are
 * written into static fields of Constant and VestPinContract, so they are shared by every
 * instance.
 */
package com.seltavel.vestpin.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltavel.javarose.SGException;
import com.seltavel.javarose.util.SGRandom;
import com.seltavel.vestpin.VPVersion;
import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.fingerprint.Constant;
import com.seltavel.vestpin.message.Request;
import com.seltavel.vestpin.message.RequestParser;
import com.seltavel.vestpin.operation.IOperation;
import com.seltavel.vestpin.operation.OperationFactory;
import com.seltavel.vestpin.storage.KeyStorage;
import com.seltavel.vestpin.storage.VestPinContract;
import com.seltavel.vestpin.util.Logger;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Each instance holds a single pending callback and a single page URL, so concurrent requests on
 * one instance overwrite each other's state.
 */
public class VestPinLibImpl {
	/**
	 * These are public statics, so all instances share a single value.
	 */
	public static String salt = "";
	public static int iter;

	private Activity activity;
	private WebView webView;
	private String authority;
	private final int REQUEST_READWRITE_STORAGE = 0;

	/**
	 * Stays empty until setUrl is called. While it is empty, every req* method throws
	 * ILLEGAL_STATE and isFinPage rejects every link.
	 */
	private String url = "";

	public VestPinLibImpl(Activity activity, WebView webView, String authority) {
		this.activity = activity;
		this.webView = webView;
		this.authority = authority;

		VestPinContract.setAuthority(authority);
		KeyStorage.loadKeyStore();

	}

	public enum ResponsiveCustomConfig {

		BASE_IMAGE,
		SUCCESS_IMAGE,
		FAIL_IMAGE,
		BASE_TEXT,
		SUCCESS_TEXT,
		FAIL_TEXT,
		BASE_TEXT_COLOR,
		SUCCESS_TEXT_COLOR,
		FAIL_TEXT_COLOR

	}

	/**
	 * Both fields are reset to null first. If validation throws, this object never holds the
	 * passed Activity or WebView.
	 */
	public VestPinLibImpl(Activity act, WebView wv, String authority,
			HashMap<String, String> opts) throws VFException{

		this.webView = null;
		this.activity = null;

		if (act == null || wv == null || authority == null || opts == null) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		KeyStorage.loadKeyStore();

		this.activity = act;
		this.webView = wv;
		this.authority = authority;

		VestPinContract.setAuthority(authority);

		// FINGERPRINT_CNT must be a decimal integer other than "0". A missing key or "0" gives
		// INPUT_IS_NULL_ERROR, and text such as "five" gives INVALID_INPUT_ERROR. For example, "5"
		// sets Constant.MAX_CNT to 5 for the whole process.
		String limits;
		try {
			limits = opts.get("FINGERPRINT_CNT");
			if (limits == null || limits.equals("0")) {
				throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
			}

			Constant.MAX_CNT = Integer.valueOf(limits);
		} catch (NumberFormatException fe) {
			throw new VFException(VFException.ErrorContents.INVALID_INPUT_ERROR);
		}
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}


	/**
	 * 웹 자바스크립트로 접근 가능한 운영함수
	 */
	@JavascriptInterface
	public void operation(String request) {
		Logger.debug("Javascript call the android function operation.");
		// A RequestParser turns the page's request string into a Request whose operation is given
		// this instance's WebView and Activity before processing. A VFException is only logged, so
		// the page gets no error reply from this method.
		RequestParser parser = new RequestParser(new OperationFactory());

		try {
			Logger.debug("request ::::::::::::" + request);
			Request req = parser.parse(request);
			IOperation op = req.getOperation();
			op.setWebView(webView);
			op.setActivity(activity);
			op.process(req);

		} catch (VFException vf) {
			Logger.debug(vf.toString());
		}
	}

	/**
	 * 웹뷰 초기화
	 */
	public WebView webViewInit(WebView wv) {
		// 웹 셋팅
		WebSettings ws = wv.getSettings();
		// The new object registered as "vestfin" below comes from the first constructor. It has
		// its own empty url and no callback, and building it calls setAuthority and loadKeyStore
		// again.
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setUseWideViewPort(false);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		ws.setSupportMultipleWindows(true);

		// 보안 설정
		wv.addJavascriptInterface(new VestPinLibImpl(activity, wv, authority),
				"vestfin");
		wv.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Whichever button is pressed, the handler is cancelled, so a page with a certificate
			// error is not loaded.
			public void onReceivedSslError(final WebView view,
					final SslErrorHandler handler, SslError error) {

				AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(
						activity);
				oAlertDialog.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");

				oAlertDialog.setPositiveButton("continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								handler.cancel();
							}
						});

				oAlertDialog.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								handler.cancel();
							}
						});

				final AlertDialog ad = oAlertDialog.create();

				ad.show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true on every path means the WebView never navigates by itself. An
				// http(s) link is loaded only when isFinPage accepts it, and is dropped otherwise.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					if (isFinPage(url)) {
						view.loadUrl(url);
					}
				} else {
					// Other schemes are parsed as intent URIs. The explicit component and selector
					// are cleared and the intent is limited to browsable targets. If a launch
					// intent exists for the named package, the intent is started; otherwise the
					// store listing for that package is opened. Any failure is only printed.
					Intent intent;
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);

						Intent existPackage = activity.getPackageManager()
								.getLaunchIntentForPackage(intent.getPackage());
						if (existPackage != null) {
							activity.startActivity(intent);
						}
						else {
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW);
							marketIntent
									.setData(Uri.parse("market://details?id="
											+ intent.getPackage()));
							activity.startActivity(marketIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		// WebChromeClient 를 연결해준다.
		wv.setWebChromeClient(new SSLWebChromeClient(activity));

		return wv;
	}

	/**
	 * Does nothing when no WebView was given. Otherwise it reconfigures the held WebView in place.
	 */
	public void webViewInit() {
		if (webView != null) {
			webView = webViewInit(webView);
		}
	}

	/**
	 * Loads the configured page without installing doRequest's client, so no JavaScript function
	 * is invoked when the page finishes.
	 */
	public void loadFin() {
		webView.loadUrl(url);
	}

	// 브리지가 붙은 웹뷰에는 setUrl 로 정한 페이지와 같은 곳(scheme, host, port)의 페이지만 올린다
	private boolean isFinPage(String link) {
		// Compares scheme and authority (host and port) exactly. A link with the same host and
		// port but http instead of https returns false. Because an empty url has a null authority,
		// nothing matches until setUrl is called.
		Uri page = Uri.parse(url);
		Uri target = Uri.parse(link);
		return page.getAuthority() != null && page.getAuthority().equals(target.getAuthority())
				&& page.getScheme().equals(target.getScheme());
	}

	/**
	 * alert 처리
	 * 
	 */
	class SSLWebChromeClient extends WebChromeClient {
		/**
		 * onJsAlert returns true, so the page's alert waits until result.confirm runs. The dialog
		 * is not cancelable, which means OK is the only way out and confirm always runs.
		 */
		public final String AlertTitle = "info";
		Context context;

		public SSLWebChromeClient(Context context) {
			this.context = context;
		}

		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			new AlertDialog.Builder(context).setTitle(AlertTitle)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();

			return true;
		}

	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Each random byte becomes one digit through the absolute value of byte % 10. For example,
	 * byte -123 gives -3, which gives 3, and byte 47 gives 7. The result therefore has cnt digits
	 * from 0 to 9. If SGRandom fails, the bytes come from SecureRandom.generateSeed instead.
	 */
	public static String generatePinNumber(int cnt) {
		Logger.debug("generate pin number..,");
		byte[] reqNum;
		StringBuffer pinNum = new StringBuffer();
		try {
			reqNum = SGRandom.getRandom(cnt);
		} catch (SGException se) {
			SecureRandom sr = new SecureRandom();
			reqNum = sr.generateSeed(cnt);
		}

		int count = reqNum.length;
		for (int i = 0; i < count; i++) {
			pinNum.append(Math.abs((reqNum[i] % 10)));
		}

		return pinNum.toString();
	}

	private VestPinCallback callback = null;

	/**
	 * All req* methods share one pattern: reject a null argument, require setUrl to have been
	 * called, then build a JavaScript call for doRequest. String arguments go through
	 * escapeScriptArg because they are placed inside single-quoted literals.
	 */
	public void reqRegister(String id, String nick, VestPinCallback callback)
			throws VFException {
		Logger.debug("come into vestpin lib...");
		Logger.debug("id = " + id + ", nick = " + nick);

		if (id == null || nick == null || callback == null) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		if ("".equals(url)) {
			throw new VFException(VFException.ErrorContents.ILLEGAL_STATE);
		}

		String fn = "ReqRegister('" + escapeScriptArg(id) + "', '" + escapeScriptArg(nick) + "')";
		doRequest(fn, callback);
	}

	public void reqAuth(VestPinCallback callback) throws VFException {
		Logger.debug("come into vestpin lib...");

		if (callback == null) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		if ("".equals(url)) {
			throw new VFException(VFException.ErrorContents.ILLEGAL_STATE);
		}

		String fn = "ReqAuth()";
		doRequest(fn, callback);
	}

	public void reqDelete(VestPinCallback callback) throws VFException {
		Logger.debug("come into vestpin lib...");

		if (callback == null) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		if ("".equals(url)) {
			throw new VFException(VFException.ErrorContents.ILLEGAL_STATE);
		}
		
		String fn = "ReqDelete()";
		doRequest(fn, callback);		
	}

	public void reqSign(String challenge, VestPinCallback callback)
			throws VFException {

		if (challenge == null || callback == null) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		if ("".equals(url)) {
			throw new VFException(VFException.ErrorContents.ILLEGAL_STATE);
		}

		String fn = "ReqSign('" + escapeScriptArg(challenge) + "')";
		doRequest(fn, callback);
	}

	public void reqUserList(VestPinCallback callback) throws VFException {

		if (callback == null) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		if ("".equals(url)) {
			throw new VFException(VFException.ErrorContents.ILLEGAL_STATE);
		}

		String fn = "ReqUserList()";
		doRequest(fn, callback);
	}

	// 자바스크립트 문자열 리터럴에 넣을 값을 이스케이프
	private static String escapeScriptArg(String value) {
		// Backslashes are doubled first so that backslashes added by the later replacements are
		// not doubled again. For example, a'b becomes a\'b, and a line break becomes the two
		// characters \n.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * The callback is stored before loading so that onData, called by the page later, reaches it.
	 * A second request replaces it, and any later onData then goes to the newer callback.
	 */
	private void doRequest(final String fn, VestPinCallback callback) {

		// 콜백 설정..
		this.callback = callback;

		Logger.debug("webview setting...");
		webView.setVisibility(View.GONE);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportMultipleWindows(true);

		// The client and interface are installed before loadUrl so that the first onPageFinished
		// already runs fn. Every page that finishes loading in this WebView runs fn again.
		webView.addJavascriptInterface(this, "vestfin");
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				String js = "javascript:" + fn + ";";
				webView.loadUrl(js);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets same-origin links load in this WebView. Every other link is
				// blocked and opened nowhere.
				return !isFinPage(url);
			}

			public void onReceivedSslError(final WebView view,
					final SslErrorHandler handler, SslError error) {

				AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(
						activity);
				oAlertDialog.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.\n");

				oAlertDialog.setPositiveButton("continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								handler.cancel();
							}
						});

				oAlertDialog.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								handler.cancel();
							}
						});

				final AlertDialog ad = oAlertDialog.create();

				ad.show();
			}
		});

		webView.loadUrl(url);
		Logger.debug("Load " + url + ". And call the javascript function " + fn
				+ ".");
	}

	@JavascriptInterface
	public void onData(String value) {
		Logger.debug("Javascript call the android function onData. value = "
				+ value);

		// The value is URL-decoded only for parsing. The callback receives the original,
		// still-encoded string. Any "errorCode" key makes the result an error, whatever its value.
		// Input that is not a JSON object throws from getAsJsonObject.
		String decodedValue = Uri.decode(value);

		JsonParser jParser = new JsonParser();
		JsonObject jObject = jParser.parse(decodedValue).getAsJsonObject();
		JsonElement jErrorCode = jObject.get("errorCode");
		jObject.get("errorMessage");

		if (jErrorCode != null) {

			callback.onError(value);

		} else {

			callback.onSuccess(value);
		}
	}

	/**
	 * 사용자 리스트 얻기
	 */
	public String getUserList(String serviceName) throws VFException {

		// Both null and empty names are rejected with the same error.
		if (serviceName == null) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		if (serviceName.length() == 0) {
			throw new VFException(VFException.ErrorContents.INPUT_IS_NULL_ERROR);
		}

		// The service name is stored as the hexEncode of its bytes in the platform default
		// charset. This value is set in VestPinContract before CryptoService reads the user list.
		String serviceID = CryptoService.hexEncode(serviceName.getBytes());

		VestPinContract.setServiceName(serviceID);
		CryptoService cSrv = new CryptoService();

		return cSrv.getUserList(activity);

	}

	public enum CustomConfig {

		XML_LAYOUT_ID,
		LAYOUT_ID,
		IMAGEVIEW_ID,
		TEXTVIEW_ID,
		CANCEL_BTN_ID

	}

	public boolean setCustomUI(HashMap<CustomConfig, Integer> lMap) {

		// Every one of the five keys must be present with a non-null value, otherwise nothing is
		// stored.
		for (CustomConfig cust : CustomConfig.values()) {

			if (!lMap.containsKey(cust)) {
				return false;
			} else {
				if (lMap.get(cust) == null) {
					return false;
				}
			}
		}

		// The layout is inflated only to check that the cancel id resolves to a Button or
		// ImageButton. ImageButton is not a Button subclass, so both checks are needed. If the id
		// is not found, the lookup gives null and fails both checks.
		LayoutInflater inflater = LayoutInflater.from(activity);
		View cView = inflater.inflate(lMap.get(CustomConfig.XML_LAYOUT_ID),
				null, false);

		if (!(cView.findViewById(lMap.get(CustomConfig.CANCEL_BTN_ID)) instanceof Button)
				&& !(cView.findViewById(lMap.get(CustomConfig.CANCEL_BTN_ID)) instanceof ImageButton)) {
			return false;
		}

		Constant.setXmlLayout(lMap.get(CustomConfig.XML_LAYOUT_ID));

		Constant.setLayoutID(lMap.get(CustomConfig.LAYOUT_ID));

		Constant.setIcon(lMap.get(CustomConfig.IMAGEVIEW_ID));

		Constant.setTextView(lMap.get(CustomConfig.TEXTVIEW_ID));

		Constant.setCancelBtn(lMap.get(CustomConfig.CANCEL_BTN_ID));

		Constant.isCustom = true;

		return true;
	}

	public boolean setResponsiveCustomUI(HashMap<ResponsiveCustomConfig, String> lMap) {

		// setCustomUI must have succeeded first.
		if (!Constant.isCustom) {
			return false;
		}

		for (ResponsiveCustomConfig cust : ResponsiveCustomConfig.values()) {
			if (!lMap.containsKey(cust)) {
				return false;
			} else {
				if (lMap.get(cust) == null) {
					return false;
				}
			}
		}


		// Colors and image ids are all checked before any Constant field is written. A bad value
		// returns false and leaves the earlier settings unchanged. Texts only need to be non-null.
		try {
			Color.parseColor(lMap.get(ResponsiveCustomConfig.BASE_TEXT_COLOR));
			Color.parseColor(lMap.get(ResponsiveCustomConfig.SUCCESS_TEXT_COLOR));
			Color.parseColor(lMap.get(ResponsiveCustomConfig.FAIL_TEXT_COLOR));
			Integer.valueOf(lMap.get(ResponsiveCustomConfig.BASE_IMAGE));
			Integer.valueOf(lMap.get(ResponsiveCustomConfig.SUCCESS_IMAGE));
			Integer.valueOf(lMap.get(ResponsiveCustomConfig.FAIL_IMAGE));
		}
		catch (Exception e) {
			return false;
		}

		Constant.setIcon_base(Integer.valueOf(lMap.get(ResponsiveCustomConfig.BASE_IMAGE)));
		Constant.setIcon_success(Integer.valueOf(lMap.get(ResponsiveCustomConfig.SUCCESS_IMAGE)));
		Constant.setIcon_fail(Integer.valueOf(lMap.get(ResponsiveCustomConfig.FAIL_IMAGE)));

		Constant.setExplainText(lMap.get(ResponsiveCustomConfig.BASE_TEXT));
		Constant.setSuccessText(lMap.get(ResponsiveCustomConfig.SUCCESS_TEXT));
		Constant.setFailText(lMap.get(ResponsiveCustomConfig.FAIL_TEXT));

		Constant.setBase_text_color(lMap.get(ResponsiveCustomConfig.BASE_TEXT_COLOR));
		Constant.setSuccess_text_color(lMap.get(ResponsiveCustomConfig.SUCCESS_TEXT_COLOR));
		Constant.setFail_text_color(lMap.get(ResponsiveCustomConfig.FAIL_TEXT_COLOR));

		Constant.isResponsiveCustom = true;

		return true;

	}
	
	/**
	 * Returns the library version reported by VPVersion, without needing an instance.
	 */
	public static String getVersion(){
		return VPVersion.getVersion();
	}
}
