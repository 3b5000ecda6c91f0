/*
 * Callback pair receiving either a Task's result or the exception it threw.
 */
package org.alvivik.mobile.domain.task;

/**
 * Task 처리 결과 수신
 */
public interface OnTaskFinishListener<T> {

	void onTaskFinish(T result);

	void onTaskError(Exception e);
}
