/*
 * Immutable view model carrying one string resource id, which PatternFragment puts into its label.
 */
package org.alvivik.mobile.authenticator.ui.viewmodel;

import org.alvivik.mobile.ui.viewmodel.ViewModel;

/**
 * 패턴 화면 안내 문구(문자열 리소스)
 */
public class LabelViewModel extends ViewModel {

	private final int resId;

	public LabelViewModel(int resId) {
		this.resId = resId;
	}

	public int getResId() {
		return resId;
	}
}
