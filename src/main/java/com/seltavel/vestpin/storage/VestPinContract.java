/*
 * Static naming state: authority picks the preferences file and starts each key alias, while
 * serviceName, set per request by AbstractOperation, separates the users of different services.
 */
package com.seltavel.vestpin.storage;

/**
 * 저장소의 이름 규칙: 앱이 정한 authority 와 서비스 이름(16진수) 아래에 사용자마다 키와 정보를 둔다.
 */
public class VestPinContract {

	private static String authority = "";
	private static String serviceName;

	public static void setAuthority(String authority) {
		VestPinContract.authority = authority;
	}

	public static void setServiceName(String serviceName) {
		VestPinContract.serviceName = serviceName;
	}

	public static String getServiceName() {
		return serviceName;
	}

	/** 사용자 정보를 두는 SharedPreferences 이름 */
	public static String getPreferencesName() {
		return "vestpin." + authority;
	}

	/** 서비스의 사용자 정보 키 앞부분 */
	public static String getUserPrefix() {
		return serviceName + "/";
	}

	/** 사용자의 키 쌍 별칭 */
	public static String getKeyAlias(String userId) {
		// With authority "app", service "737663" and user "u1", the alias is "app/737663/u1" and
		// the info key is "737663/u1".
		return authority + "/" + serviceName + "/" + userId;
	}
}
