/*
 * Runs pattern registration, verification, deregistration and raw capture for one category, and
 * reports every outcome as a message on the action handler. initialize must run first, since it
 * sets the category that prefixes every token and fail-count preference. Registration runs on the
 * calling thread in two draws, while verification goes through a PatternAuthTask sharing this
 * presenter's KeyStoreService. recycle drops the context, handler and services, so nothing else is
 * called after it.
 */
package org.alvivik.mobile.authenticator.domain.presenter;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.alvivik.mobile.CommonPreferences;
import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.AuthenticatorDebug;
import org.alvivik.mobile.authenticator.R;
import org.alvivik.mobile.authenticator.data.service.KeyStoreService;
import org.alvivik.mobile.authenticator.data.source.AndroidKeyStoreDAO;
import org.alvivik.mobile.authenticator.domain.task.PatternAuthTask;
import org.alvivik.mobile.authenticator.exception.PatternNotExistException;
import org.alvivik.mobile.authenticator.exception.PatternNotMatchException;
import org.alvivik.mobile.authenticator.ui.viewmodel.LabelViewModel;
import org.alvivik.mobile.authenticator.ui.viewmodel.PatternViewModel;
import org.alvivik.mobile.authenticator.util.AuthenticatorCryptoUtil;
import org.alvivik.mobile.cryptoutil.CryptoPreferences;
import org.alvivik.mobile.cryptoutil.util.CryptoUtil;
import org.alvivik.mobile.data.source.ResStringDAO;
import org.alvivik.mobile.data.source.SharedPreferenceDAO;
import org.alvivik.mobile.domain.task.OnTaskFinishListener;
import org.alvivik.mobile.exception.IllegalImplementException;
import org.alvivik.mobile.exception.UnprocessableEnvironmentException;
import org.alvivik.mobile.ui.viewmodel.ToastViewModel;
import org.alvivik.mobile.util.StringUtil;

/**
 * 패턴 등록/인증/해지 처리. 결과는 Action Handler 로 보낸다:
 * 101 성공(obj=토큰 또는 패턴 값), 102 실패 종료, 103 화면갱신(ViewModel), 203 오류 횟수 초과, 204 처음부터 재등록.
 *
 * 키는 AndroidKeyStore 의 "category_fidoKey"("dotp" 용도는 "category_dotpKey"), category = useMode_organCode_svcCode.
 * 단말 랜덤값과 패턴 값은 Salt/패턴에서 만든 AES 키로, 다시 키 저장소 키로 암호화해 Preference 에 저장한다
 * (PatternAuthTask 가 같은 순서로 푼다).
 */
public class PatternPresenter {

	private Context context;
	private Handler actionHandler;
	private KeyStoreService keyStoreService;
	private SharedPreferenceDAO sharedPreferenceDAO;
	private ResStringDAO stringDAO;

	private String uuid;
	private String organCode;
	private String svcCode;
	private String useMode;
	private String category;
	private int tryCount;
	private boolean lockExpired;

	/** 등록 시 첫 번째로 그린 패턴(두 번째 입력과 비교) */
	private byte[] firstDrawValues;

	public PatternPresenter(Context context, Handler actionHandler)
		throws IllegalImplementException, UnprocessableEnvironmentException {
		this.context = context;
		this.actionHandler = actionHandler;
		this.sharedPreferenceDAO = new SharedPreferenceDAO(context);
		this.keyStoreService = new KeyStoreService(new AndroidKeyStoreDAO(), sharedPreferenceDAO);
		this.stringDAO = new ResStringDAO(context);
	}

	public void initialize(String uuid, String organCode, String svcCode, int tryCount, String useMode,
						   boolean lockExpired) {
		this.uuid = uuid;
		this.organCode = organCode;
		this.svcCode = svcCode;
		this.tryCount = tryCount;
		this.useMode = useMode;
		this.lockExpired = lockExpired;
		// Example: useMode fido, organCode A1 and svcCode S2 give fido_A1_S2, so the fail count
		// lives under fido_A1_S2patternFailCount.
		this.category = useMode + "_" + organCode + "_" + svcCode;
		AuthenticatorDebug.print("[PatternPresenter] initialize category=" + category + ", uuid=" + uuid);
	}

	/**
	 * 첫 번째 입력은 보관하고 다시 그리도록 안내한다. 두 번째 입력이 같으면 등록하고 인증 토큰을 101 로 보낸다.
	 * 다르면 처음부터 다시 등록하도록 한다(204).
	 * @param cleanOnFailure 등록 중 오류가 나면 해당 category 의 키와 저장값을 지운다.
	 */
	public void register(byte[] authKeySalt, byte[] drawValues, boolean cleanOnFailure) {
		if (firstDrawValues == null) {
			// Kept as a copy so later changes to the caller's array don't alter the first draw.
			firstDrawValues = Arrays.copyOf(drawValues, drawValues.length);
			showViewModel(new LabelViewModel(R.string.pattern_guide_reg_confirm));
			return;
		}
		byte[] first = firstDrawValues;
		// Cleared before comparing, so whatever the outcome, the next call is treated as a new
		// first draw.
		firstDrawValues = null;
		if (!Arrays.equals(first, drawValues)) {
			Arrays.fill(first, (byte) 0x00);
			showViewModel(new PatternViewModel(true));
			showViewModel(new ToastViewModel(stringDAO.getString(R.string.pattern_ex_not_match_reg_again)));
			// 204 tells the caller to start registration over; the first draw is already
			// discarded.
			actionHandler.obtainMessage(204).sendToTarget();
			return;
		}
		Arrays.fill(first, (byte) 0x00);

		try {
			boolean dotp = "dotp".equals(useMode);
			// dotp uses dotpKey and every other mode fidoKey, so each keeps its own store key for
			// the category.
			SecretKey storeKey = keyStoreService.setSymmetricKey(context, category, dotp ? "dotpKey" : "fidoKey");
			// The inner AES key is derived from the salt and the drawn values together; the store
			// key then adds an outer layer.
			byte[] aesKey = AuthenticatorCryptoUtil.makeAesKey(new byte[][]{authKeySalt, drawValues});
			SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, CryptoPreferences.getSymmetricAlgorithm());
			String tokenName = dotp ? "patternDotp" : "patternFido";

			String randomValue = AuthenticatorCryptoUtil.makeRandomValue();
			// Both values are encrypted with the pattern key and then the store key, and saved as
			// hex; for category fido_A1_S2 the names are fido_A1_S2patternFidoDvcToken and
			// fido_A1_S2patternFidoToken.
			keyStoreService.setPreference(category + tokenName + "DvcToken", StringUtil.byteArrayToHexString(
				CryptoUtil.symmetricEncrypt(storeKey, CryptoUtil.symmetricEncrypt(aesKeySpec,
					randomValue.getBytes(CommonPreferences.getEncoding())))));
			keyStoreService.setPreference(category + tokenName + "Token", StringUtil.byteArrayToHexString(
				CryptoUtil.symmetricEncrypt(storeKey, CryptoUtil.symmetricEncrypt(aesKeySpec, drawValues))));

			// A successful registration starts the error count from zero.
			setFailCount(0);
			actionHandler.obtainMessage(101, AuthenticatorCryptoUtil.makeAuthToken(context, randomValue, drawValues))
				.sendToTarget();
		} catch (Exception e) {
			// Any failure in key creation, encryption or storage ends with a toast and 102;
			// cleanOnFailure decides whether the category's key is removed first.
			CommonRepository.getLogUtil().error("[PatternPresenter] 패턴 등록 실패", e);
			if (cleanOnFailure) {
				clean();
			}
			finishWithError(R.string.default_err_message_no_retry);
		}
	}

	/**
	 * 패턴을 검증해 인증 토큰을 101 로 보낸다. 불일치면 오류 횟수를 올리고, 잠금 사용 시 허용 횟수에 이르면 203.
	 */
	public void authenticate(byte[] authKeySalt, byte[] drawValues, boolean cleanOnFailure) {
		verify(authKeySalt, drawValues, cleanOnFailure, false);
	}

	/**
	 * 패턴을 검증한 뒤 해당 category 의 키와 저장값을 지운다.
	 */
	public void deregister(byte[] authKeySalt, byte[] drawValues) {
		// Passing deregister as true means verify calls clean only in its success callback.
		verify(authKeySalt, drawValues, false, true);
	}

	public void forceDeregister() {
		clean();
		// No pattern check: the key is removed and 101 is sent with no object.
		actionHandler.obtainMessage(101).sendToTarget();
	}

	/**
	 * 그린 패턴 값을 그대로 101 로 보낸다.
	 */
	public void getPattern(byte[] drawValues) {
		actionHandler.obtainMessage(101, drawValues).sendToTarget();
	}

	public int getFailCount() {
		// Stored as a string; an absent preference reads as 0.
		return Integer.parseInt(sharedPreferenceDAO.read(category + "patternFailCount", "0"));
	}

	public void recycle() {
		// Zeroes a first draw still held between the two registration steps.
		if (firstDrawValues != null) {
			Arrays.fill(firstDrawValues, (byte) 0x00);
			firstDrawValues = null;
		}
		context = null;
		actionHandler = null;
		keyStoreService = null;
		stringDAO = null;
	}

	private void verify(byte[] authKeySalt, byte[] drawValues, boolean cleanOnFailure, final boolean deregister) {
		// Checked before the task is built, so a locked category sends 203 without starting a
		// PatternAuthTask.
		if (isLocked()) {
			showViewModel(new ToastViewModel(stringDAO.getString(R.string.pattern_ex_err_count_over)));
			actionHandler.obtainMessage(203).sendToTarget();
			return;
		}
		PatternAuthTask task = new PatternAuthTask(context, useMode, organCode, svcCode, authKeySalt, drawValues,
			cleanOnFailure, new OnTaskFinishListener<byte[]>() {
			@Override
			public void onTaskFinish(byte[] token) {
				// The count is reset before clean and before 101 goes out.
				setFailCount(0);
				if (deregister) {
					clean();
				}
				actionHandler.obtainMessage(101, token).sendToTarget();
			}

			@Override
			public void onTaskError(Exception e) {
				CommonRepository.getLogUtil().error("[PatternPresenter] 패턴 검증 실패", e);
				if (e instanceof PatternNotMatchException) {
					// Example: tryCount 5 with lockExpired true; the fourth miss shows (4/5), the
					// fifth makes isLocked true and sends 203.
					setFailCount(getFailCount() + 1);
					showViewModel(new PatternViewModel(true));
					if (isLocked()) {
						showViewModel(new ToastViewModel(stringDAO.getString(R.string.pattern_ex_err_count_over)));
						actionHandler.obtainMessage(203).sendToTarget();
					} else {
						showViewModel(new ToastViewModel(stringDAO.getString(R.string.pattern_ex_not_match)
							+ " (" + getFailCount() + "/" + tryCount + ")"));
					}
				} else if (e instanceof PatternNotExistException) {
					// A missing registration gets its own toast before 102; any other error uses
					// the generic no-retry message.
					finishWithError(R.string.pattern_ex_not_exist);
				} else {
					finishWithError(R.string.default_err_message_no_retry);
				}
			}
		});
		HashMap<String, Object> dependency = new HashMap<>();
		dependency.put("KeyStoreService", keyStoreService);
		// The task receives this presenter's KeyStoreService under the name KeyStoreService, and
		// inject comes before execute.
		task.inject(dependency);
		task.execute();
	}

	private boolean isLocked() {
		// With lockExpired false this is always false, so misses are counted but never lock.
		return lockExpired && getFailCount() >= tryCount;
	}

	private void setFailCount(int failCount) {
		sharedPreferenceDAO.edit(category + "patternFailCount", Integer.toString(failCount));
	}

	private void clean() {
		try {
			// A failure here is only logged, so callers still send their result message.
			keyStoreService.cleanSymmetricKey(category);
		} catch (IllegalImplementException e) {
			CommonRepository.getLogUtil().error("[PatternPresenter] 패턴 키 삭제 실패", e);
		}
	}

	private void showViewModel(Object viewModel) {
		// 103 carries a view model for the screen to apply.
		actionHandler.obtainMessage(103, viewModel).sendToTarget();
	}

	private void finishWithError(int messageResId) {
		// Both messages go to the same handler, so the toast's 103 is queued ahead of 102.
		showViewModel(new ToastViewModel(stringDAO.getString(messageResId)));
		actionHandler.obtainMessage(102).sendToTarget();
	}
}
