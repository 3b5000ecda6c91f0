/*
 * Hosts a PatternView and a label. Its arguments pick the layout and the guide text, and completed
 * patterns go out through the action handler inherited from BaseFragment. The handler's side
 * answers through onViewModel with label, error-path or toast view models.
 */
package org.alvivik.mobile.authenticator.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.alvivik.mobile.authenticator.AuthenticatorDebug;
import org.alvivik.mobile.authenticator.AuthenticatorPreferences;
import org.alvivik.mobile.authenticator.R;
import org.alvivik.mobile.authenticator.ui.view.PatternView;
import org.alvivik.mobile.authenticator.ui.viewmodel.LabelViewModel;
import org.alvivik.mobile.authenticator.ui.viewmodel.PatternViewModel;
import org.alvivik.mobile.ui.base.BaseFragment;
import org.alvivik.mobile.ui.viewmodel.ToastViewModel;
import org.alvivik.mobile.ui.viewmodel.ViewModel;

/**
 * 패턴 입력 Fragment. arguments: fragmentResId(레이아웃), launchMode, pttnString(안내 문구).
 * 화면이 만들어지면 Action 201(초기화)을, 최소 점 개수 이상을 이은 패턴을 그리면 202(byte[])를 보낸다.
 * 최소 개수보다 짧은 패턴은 안내 문구만 바꾸고 보내지 않는다.
 */
public class PatternFragment extends BaseFragment {

	private Handler uiHandler;
	private TextView label;
	private PatternView patternView;

	public void setUIHandler(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing arguments become an empty bundle, so every lookup below falls back to its
		// default.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		View view = inflater.inflate(args.getInt("fragmentResId", R.layout.kaa_pattern_fragment), container, false);
		label = view.findViewById(R.id.kaa_pattern_label);
		patternView = view.findViewById(R.id.kaa_pattern_view);

		String pttnString = args.getString("pttnString");
		if (pttnString != null && !pttnString.isEmpty()) {
			label.setText(pttnString);
		} else {
			// Without a guide text the launch mode decides: 1 or 2 show the registration guide,
			// anything else, including the default 3, shows the authentication guide.
			int launchMode = args.getInt("launchMode", 3);
			label.setText(launchMode == 1 || launchMode == 2 ? R.string.pattern_guide_reg : R.string.pattern_guide_auth);
		}

		patternView.setOnPatternListener(new PatternView.OnPatternListener() {
			@Override
			public void onPatternDetected(byte[] nodeValues) {
				int min = AuthenticatorPreferences.getPatternMinNumNodesNeed();
				// Too-short input marks the drawn path as an error and shows the minimum in the
				// label; e.g. with a minimum of 4, a three-node pattern never reaches the handler.
				if (nodeValues.length < min) {
					patternView.setErrorState(true);
					label.setText(getString(R.string.pattern_ex_min_nodes, min));
					return;
				}
				actionHandler.obtainMessage(202, nodeValues).sendToTarget();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// actionHandler must have been set through setActionHandler before this point, or no
		// message can be obtained from it.
		actionHandler.obtainMessage(201).sendToTarget();
	}

	@Override
	public void onViewModel(ViewModel viewModel) {
		AuthenticatorDebug.print("[PatternFragment] onViewModel " + viewModel);
		if (viewModel instanceof LabelViewModel) {
			label.setText(((LabelViewModel) viewModel).getResId());
		} else if (viewModel instanceof PatternViewModel) {
			patternView.setErrorState(((PatternViewModel) viewModel).isShowErrPath());
		} else if (viewModel instanceof ToastViewModel) {
			ToastViewModel toast = (ToastViewModel) viewModel;
			label.setText(toast.getMessage());
			Toast.makeText(getContext(), toast.getMessage(), Toast.LENGTH_SHORT).show();
			// Each appended action is sent in the order it was added, after the label and the
			// toast show the message.
			for (Message action : toast.getActions()) {
				action.sendToTarget();
			}
		}
	}
}
