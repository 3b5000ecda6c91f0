/*
 * Shows a fingerprint prompt dialog and reports one outcome to a Listener. start checks for a
 * sensor and enrolled fingers, shows the dialog, then starts platform authentication with a
 * CancellationSignal. The callbacks update the dialog through showState. A match, the failure
 * limit, a platform error and the cancel button all end through finish. done is never reset, so an
 * instance reports at most one outcome.
 */
package com.seltavel.vestpin.fingerprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavel.vestpin.exception.VFException;

/**
 * 지문 인증 화면. 기본 화면 또는 Constant 의 사용자 지정 레이아웃을 띄우고,
 * Constant.MAX_CNT 번 실패하면 실패로 끝낸다.
 */
@SuppressWarnings("deprecation")
public class FingerprintAuth {

	public interface Listener {
		void onSuccess();

		void onFail(VFException e);
	}

	private final Activity activity;
	private final Listener listener;

	private CancellationSignal cancelSignal;
	private AlertDialog dialog;
	/**
	 * Set only in custom mode and null in the default dialog, which is why showState checks
	 * isCustom first.
	 */
	private ImageView icon;
	private TextView textView;
	private int failCount = 0;
	/**
	 * Set by the first finish so that later callbacks are ignored, including the error callback
	 * that canceling may trigger.
	 */
	private boolean done = false;

	public FingerprintAuth(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void start() {
		FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
		// A missing manager, no sensor or no enrolled fingers all report
		// FINGERPRINT_NOT_AVAILABLE_ERROR without showing anything.
		if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()) {
			listener.onFail(new VFException(VFException.ErrorContents.FINGERPRINT_NOT_AVAILABLE_ERROR));
			return;
		}

		showDialog();
		cancelSignal = new CancellationSignal();
		// No crypto object is passed, so the match is not bound to any key; only the outcome
		// callbacks matter.
		fm.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				showState(Constant.getIcon_success(), Constant.getSuccessText(), Constant.getSuccess_text_color());
				finish(null);
			}

			@Override
			public void onAuthenticationFailed() {
				// A failed match only updates the dialog until the count reaches MAX_CNT; with 5,
				// failures one to four leave the prompt open.
				failCount++;
				showState(Constant.getIcon_fail(), Constant.getFailText(), Constant.getFail_text_color());
				if (failCount >= Constant.MAX_CNT) {
					finish(new VFException(VFException.ErrorContents.FINGERPRINT_FAIL_ERROR));
				}
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				finish(new VFException(VFException.ErrorContents.FINGERPRINT_FAIL_ERROR));
			}
		}, null);
	}

	private void showDialog() {
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(new VFException(VFException.ErrorContents.USER_CANCEL_ERROR));
			}
		};

		// The dialog is not cancelable, so back and outside touches do not close it; cancelling
		// goes through the button, which reports USER_CANCEL_ERROR.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
		if (Constant.isCustom) {
			View view = LayoutInflater.from(activity).inflate(Constant.getXmlLayout(), null, false);
			icon = (ImageView) view.findViewById(Constant.getIcon());
			textView = (TextView) view.findViewById(Constant.getTextView());
			view.findViewById(Constant.getCancelBtn()).setOnClickListener(cancel);
			builder.setView(view);
		} else {
			builder.setMessage(Constant.getExplainText())
					.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							finish(new VFException(VFException.ErrorContents.USER_CANCEL_ERROR));
						}
					});
		}
		dialog = builder.create();
		dialog.show();
		showState(Constant.getIcon_base(), Constant.getExplainText(), Constant.getBase_text_color());
	}

	private void showState(int image, String text, String color) {
		// The default dialog only swaps its message text; the icon and color change only in
		// responsive custom mode.
		if (!Constant.isCustom) {
			dialog.setMessage(text);
			return;
		}
		textView.setText(text);
		if (Constant.isResponsiveCustom) {
			icon.setImageResource(image);
			textView.setTextColor(Color.parseColor(color));
		}
	}

	/** 한 번만 끝낸다: 화면을 닫고 결과를 알린다 (error 가 null 이면 성공) */
	private void finish(VFException error) {
		if (done) {
			return;
		}
		done = true;
		// Stops the sensor and closes the dialog before notifying, so the listener runs with the
		// prompt already gone.
		cancelSignal.cancel();
		dialog.dismiss();
		if (error == null) {
			listener.onSuccess();
		} else {
			listener.onFail(error);
		}
	}
}
