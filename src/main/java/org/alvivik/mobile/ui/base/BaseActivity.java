/*
 * Routes handler messages to the abstract onAction on the main thread.
 */
package org.alvivik.mobile.ui.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import org.alvivik.mobile.CommonRepository;

/**
 * Action Handler 로 받은 메시지를 onAction 으로 전달하는 Activity
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Bound to the main looper, so messages posted from any thread are handled on the UI thread;
	 * messages arriving once the activity is finishing are dropped.
	 */
	protected Handler actionHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				onAction(msg);
			}
		}
	};

	public abstract void onAction(Message msg);

	protected void defaultErrorHandle(String message, Throwable t) {
		CommonRepository.getLogUtil().error(message, t);
		// Logs through CommonRepository's log utility, then closes the activity.
		finish();
	}
}
