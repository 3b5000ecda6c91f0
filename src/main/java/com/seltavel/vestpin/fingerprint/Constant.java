/*
 * Holds process-wide static settings that FingerprintAuth reads each time it builds and updates
 * its dialog, so a value set here affects every later authentication. Setting isCustom means the
 * layout, icon, text view and cancel button resource ids must already be set, because the dialog
 * inflates the layout and looks those views up. isResponsiveCustom additionally makes each state
 * change show one of the three icons and colors.
 */
package com.seltavel.vestpin.fingerprint;

/**
 * 지문 인증 설정: 허용하는 실패 횟수와 지문 인증 화면(기본 또는 사용자 지정 레이아웃)
 */
public class Constant {

	/** 지문 인증을 실패로 끝내기까지 허용하는 실패 횟수 (기기의 잠금 횟수와 같은 5회가 기본) */
	public static int MAX_CNT = 5;

	/** setCustomUI 로 사용자 지정 레이아웃을 정했는지 */
	public static boolean isCustom = false;
	/** setResponsiveCustomUI 로 상태별 이미지, 문구, 색을 정했는지 */
	public static boolean isResponsiveCustom = false;

	/**
	 * Resource ids for the custom layout and the views inside it; they are zero until set.
	 */
	private static int xmlLayout;
	private static int layoutID;
	private static int icon;
	private static int textView;
	private static int cancelBtn;

	/**
	 * Image resources shown for the waiting, matched and failed states in responsive custom mode.
	 */
	private static int icon_base;
	private static int icon_success;
	private static int icon_fail;

	/**
	 * Dialog texts for the same three states, used in both the default and the custom mode.
	 */
	private static String explainText = "지문을 인식해 주세요.";
	private static String successText = "지문이 인식되었습니다.";
	private static String failText = "지문이 일치하지 않습니다.";

	/**
	 * Color strings passed to Color.parseColor, such as "#FF0000"; they are read only in
	 * responsive custom mode.
	 */
	private static String base_text_color;
	private static String success_text_color;
	private static String fail_text_color;

	public static int getXmlLayout() { return xmlLayout; }
	public static void setXmlLayout(int xmlLayout) { Constant.xmlLayout = xmlLayout; }

	public static void setLayoutID(int layoutID) { Constant.layoutID = layoutID; }

	public static int getIcon() { return icon; }
	public static void setIcon(int icon) { Constant.icon = icon; }

	public static int getTextView() { return textView; }
	public static void setTextView(int textView) { Constant.textView = textView; }

	public static int getCancelBtn() { return cancelBtn; }
	public static void setCancelBtn(int cancelBtn) { Constant.cancelBtn = cancelBtn; }

	public static int getIcon_base() { return icon_base; }
	public static void setIcon_base(int icon_base) { Constant.icon_base = icon_base; }

	public static int getIcon_success() { return icon_success; }
	public static void setIcon_success(int icon_success) { Constant.icon_success = icon_success; }

	public static int getIcon_fail() { return icon_fail; }
	public static void setIcon_fail(int icon_fail) { Constant.icon_fail = icon_fail; }

	public static String getExplainText() { return explainText; }
	public static void setExplainText(String explainText) { Constant.explainText = explainText; }

	public static String getSuccessText() { return successText; }
	public static void setSuccessText(String successText) { Constant.successText = successText; }

	public static String getFailText() { return failText; }
	public static void setFailText(String failText) { Constant.failText = failText; }

	public static String getBase_text_color() { return base_text_color; }
	public static void setBase_text_color(String color) { Constant.base_text_color = color; }

	public static String getSuccess_text_color() { return success_text_color; }
	public static void setSuccess_text_color(String color) { Constant.success_text_color = color; }

	public static String getFail_text_color() { return fail_text_color; }
	public static void setFail_text_color(String color) { Constant.fail_text_color = color; }
}
