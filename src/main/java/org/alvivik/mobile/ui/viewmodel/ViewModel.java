package org.alvivik.mobile.ui.viewmodel;

/**
 * 화면에 전달되는 표시 정보의 기반 클래스
 */
public abstract class ViewModel {
}
