/*
 * Base for fragments that send input through a handler set from outside and render the view models
 * pushed back to them.
 */
package org.alvivik.mobile.ui.base;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import org.alvivik.mobile.ui.viewmodel.ViewModel;

/**
 * 사용자 입력을 Action Handler 로 보내고 ViewModel 을 표시하는 Fragment
 */
public abstract class BaseFragment extends Fragment {

	protected Handler actionHandler;

	public void setActionHandler(Handler actionHandler) {
		this.actionHandler = actionHandler;
	}

	public abstract void onViewModel(ViewModel viewModel);
}
