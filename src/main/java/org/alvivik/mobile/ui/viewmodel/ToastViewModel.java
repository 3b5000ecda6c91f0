/*
 * Carries a message plus follow-up Messages, which PatternFragment sends after showing the toast.
 */
package org.alvivik.mobile.ui.viewmodel;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 토스트 메시지. 메시지를 보인 뒤 덧붙인 Action 들을 차례로 전송한다.
 */
public class ToastViewModel extends ViewModel {

	private final String message;
	private final List<Message> actions = new ArrayList<>();

	public ToastViewModel(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void appendAction(Message action) {
		actions.add(action);
	}

	public List<Message> getActions() {
		// Returns the live list, so changes by the caller affect what is sent; each Message needs
		// a target handler for sendToTarget to work.
		return actions;
	}

	@Override
	public String toString() {
		return "ToastViewModel{message=" + message + ", actions=" + actions.size() + '}';
	}
}
