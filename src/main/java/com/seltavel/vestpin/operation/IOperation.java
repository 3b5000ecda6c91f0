/*
 * Contract for request handlers; AbstractOperation rejects process with ILLEGAL_STATE until both
 * setters have been called.
 */
package com.seltavel.vestpin.operation;

import android.app.Activity;
import android.webkit.WebView;

import com.seltavel.vestpin.exception.VFException;
import com.seltavel.vestpin.message.Request;

/**
 * 웹 페이지가 요청한 작업. 결과는 요청의 callback 함수로 웹 페이지에 돌려준다.
 */
public interface IOperation {

	void setWebView(WebView webView);

	void setActivity(Activity activity);

	void process(Request request) throws VFException;
}
