package org.alvivik.mobile.authenticator.ui;

/**
 * 패턴 Fragment 의 Action(2xx) 과 Presenter 의 Action(1xx)을 받아 처리하는 화면 구성요소.
 * Action 코드: 101 성공 종료, 102 실패 종료, 103 화면갱신(ViewModel), 201 초기화, 202 패턴 입력 완료(byte[]),
 * 203 오류 횟수 초과, 204 패턴 재등록.
 */
public interface PatternActionComponent {
}
