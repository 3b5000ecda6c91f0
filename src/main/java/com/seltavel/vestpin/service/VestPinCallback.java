/*
 * Result callback whose two methods each receive the page's value as a string.
 */
package com.seltavel.vestpin.service;

/**
 * reqXxx 요청의 결과를 받는 콜백. value 는 웹 페이지가 onData 로 넘긴 값이다.
 */
public interface VestPinCallback {

	void onSuccess(String value);

	void onError(String value);
}
