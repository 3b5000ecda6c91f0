/*
 * execute reports exactly one outcome, a result or an exception, and recycle has always run before
 * that report.
 */
package org.alvivik.mobile.domain.task;

import java.util.HashMap;

/**
 * 하나의 업무 처리 단위. inject 로 의존 객체를 받은 뒤 execute 로 수행하고, 결과 또는 오류를
 * listener 에 전달한 다음 recycle 로 내부 값을 지운다.
 */
public abstract class Task<T> {

	private OnTaskFinishListener<T> onTaskFinishListener;

	public Task(OnTaskFinishListener<T> onTaskFinishListener) {
		this.onTaskFinishListener = onTaskFinishListener;
	}

	public abstract void inject(HashMap dependency);

	protected abstract T process() throws Exception;

	public void execute() {
		// Captured before processing because recycle clears the field, which would otherwise leave
		// nothing to call.
		OnTaskFinishListener<T> listener = onTaskFinishListener;
		T result;
		try {
			result = process();
		} catch (Exception e) {
			recycle();
			listener.onTaskError(e);
			return;
		}
		recycle();
		listener.onTaskFinish(result);
	}

	protected void recycle() {
		// After this the task holds no listener, so a finished task cannot report again.
		onTaskFinishListener = null;
	}
}
