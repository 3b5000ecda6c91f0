/*
 * Static fields hold one process-wide set of pattern settings, read through getters. apply
 * replaces seven of them at once and, being package-private, can be reached only from this
 * package. useSettingResValue has its own setter, while the maximum error count has no setter and
 * stays 5.
 */
package org.alvivik.mobile.authenticator;

/**
 * 인증기 설정값. AuthenticatorBuilder.build() 가 기록하고 패턴 화면과 처리로직이 읽는다.
 */
public class AuthenticatorPreferences {

	/** true: 패턴 화면이 설정값(Builder)의 선 색상/두께를 쓴다. false: 화면 리소스의 기본값을 쓴다. */
	private static boolean useSettingResValue = false;
	/** 패턴 격자 행, 열 */
	private static int patternNumRows = 3;
	private static int patternNumCols = 3;
	/** 패턴으로 인정하는 최소 연결 점 개수 */
	private static int patternMinNumNodesNeed = 4;
	/** 패턴 오류 허용 최대 횟수 */
	private static int patternMaxErrCount = 5;
	/** 입력 경로 / 오류 경로 표시 여부 */
	private static boolean patternPathVisible = true;
	private static boolean patternErrPathVisible = true;
	/** 경로 선 색상, 두께(px) */
	private static int patternLineColor = 0xFF1E88E5;
	private static int patternLineWidth = 20;

	public static void setUseSettingResValue(boolean useSettingResValue) {
		AuthenticatorPreferences.useSettingResValue = useSettingResValue;
	}

	public static boolean isUseSettingResValue() {
		return useSettingResValue;
	}

	public static int getPatternNumRows() {
		return patternNumRows;
	}

	public static int getPatternNumCols() {
		return patternNumCols;
	}

	/**
	 * Derived, not stored: the default 3×3 grid gives 9 nodes.
	 */
	public static int getPatternNumNodes() {
		return patternNumRows * patternNumCols;
	}

	public static int getPatternMinNumNodesNeed() {
		return patternMinNumNodesNeed;
	}

	public static int getPatternMaxErrCount() {
		return patternMaxErrCount;
	}

	public static boolean isPatternPathVisible() {
		return patternPathVisible;
	}

	public static boolean isPatternErrPathVisible() {
		return patternErrPathVisible;
	}

	public static int getPatternLineColor() {
		return patternLineColor;
	}

	public static int getPatternLineWidth() {
		return patternLineWidth;
	}

	/**
	 * Assigns without checking; AuthenticatorBuilder.build validates the values before its call.
	 */
	static void apply(boolean pathVisible, boolean errPathVisible, int rows, int cols, int minNodes,
					  int lineColor, int lineWidth) {
		patternPathVisible = pathVisible;
		patternErrPathVisible = errPathVisible;
		patternNumRows = rows;
		patternNumCols = cols;
		patternMinNumNodesNeed = minNodes;
		patternLineColor = lineColor;
		patternLineWidth = lineWidth;
	}
}
