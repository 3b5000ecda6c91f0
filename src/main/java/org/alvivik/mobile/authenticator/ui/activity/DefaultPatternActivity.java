/*
 * Hosts PatternFragment in a container view and drives one pattern operation, chosen by
 * launchMode, through PatternPresenter. Launch parameters come from the intent extras on a fresh
 * start or from the saved state on recreation, are validated, and are written back by
 * onSaveInstanceState. Control then flows as numbered messages into onAction: 201 builds the
 * presenter, 202 hands the drawn pattern bytes to onPatternComplete, 103 pushes a view model into
 * the fragment, 204 switches to registration, and 101, 102 and 203 remove the fragment and finish.
 * Every error path logs and then shows a toast that carries action 102, so an error ends by
 * closing the activity.
 */
package org.alvivik.mobile.authenticator.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.AuthenticatorDebug;
import org.alvivik.mobile.authenticator.AuthenticatorPreferences;
import org.alvivik.mobile.authenticator.R;
import org.alvivik.mobile.authenticator.domain.model.DeviceStatus;
import org.alvivik.mobile.authenticator.domain.presenter.PatternPresenter;
import org.alvivik.mobile.authenticator.ui.PatternActionComponent;
import org.alvivik.mobile.authenticator.ui.fragment.PatternFragment;
import org.alvivik.mobile.authenticator.ui.viewmodel.LabelViewModel;
import org.alvivik.mobile.data.source.ResStringDAO;
import org.alvivik.mobile.exception.IllegalImplementException;
import org.alvivik.mobile.exception.UnprocessableEnvironmentException;
import org.alvivik.mobile.ui.base.BaseActivity;
import org.alvivik.mobile.ui.base.BaseFragment;
import org.alvivik.mobile.ui.viewmodel.ToastViewModel;
import org.alvivik.mobile.ui.viewmodel.ViewModel;

/**
 * 패턴 Activity Skelton 화면.
 * FrameLayout 하위 영역에 Pattern Fragment 가 동작하는 구조.
 */
public class DefaultPatternActivity extends BaseActivity implements PatternActionComponent {

    protected FrameLayout fragmentContainer;
    /**
     * Target of every view model sent by action 103; it is also removed from the fragment manager
     * before finishing.
     */
    protected BaseFragment currentFragment;

    protected ResStringDAO stringDAO;
    /**
     * Stays null until action 201 runs nonUiInitialize, so onPatternComplete relies on 201 having
     * been handled first.
     */
    protected PatternPresenter patternPresenter;

    /**
     * 액티비티 실행과 같이 전달되는 파라미터
     */
    protected int launchMode = -1;
    protected String organCode;
    protected String svcCode;
    /**
     * Required: a null value is reported as an error by getRemoteParameters, and the value is
     * passed unchanged to register, authenticate and deregister.
     */
    protected byte[] authKeySalt;
    /**
     * Never above the configured maximum, because getRemoteParameters clamps it.
     */
    protected int tryCount;
    protected String useMode;
    protected boolean lockExpired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kaa_activity_pattern);

        stringDAO = new ResStringDAO(this);

        // Fragment 붙이기
        fragmentContainer = findViewById(R.id.kftc_pattern_fragment_container);
        // The fragment is added only on a fresh start; it receives all intent extras plus the
        // layout id under "fragmentResId". On recreation the restored fragment is taken up again.
        if (fragmentContainer != null) {
            if (savedInstanceState == null) {
                if (currentFragment == null)
                {
                    currentFragment = new PatternFragment();
                }

                currentFragment.setActionHandler(this.actionHandler);
                Bundle fragmentBundle = getIntent().getExtras();
                if (fragmentBundle == null) {
                    fragmentBundle = new Bundle();
                }

                // 프래그먼트가 사용할 레이아웃 ResourceID 전달
                fragmentBundle.putInt("fragmentResId", R.layout.kaa_pattern_fragment);

                currentFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction().add(R.id.kftc_pattern_fragment_container, currentFragment).commit();
            } else {
                // The restored fragment must be given this new activity's handler, or its actions
                // would reach the handler of the destroyed activity.
                currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.kftc_pattern_fragment_container);
                currentFragment.setActionHandler(this.actionHandler);
            }
        }

        // 전달 파라미터 수신
        if (savedInstanceState != null) {
            // Saved state wins over the intent, so a launchMode changed at runtime (for example
            // set to 1 by action 204) survives recreation.
            getRemoteParameters(savedInstanceState);
        } else {
            if (getIntent() != null && getIntent().getExtras() != null)
            {
                getRemoteParameters(getIntent().getExtras());
            } else {
                // The fields keep their defaults, such as launchMode -1, and the error toast
                // closes the activity.
                defaultErrorHandle("[" + this.getClass().getSimpleName() + "] Intent 검증 실패 - 잘못된 파라메터(bundle=null) 전달", null);
            }
        }
    }

    protected void getRemoteParameters(Bundle bundle) {
        try {
            // The dump is only for debug output; a JSON failure is logged as a warning and the
            // parameters are still read.
            JSONObject log = new JSONObject();

            for (String key : bundle.keySet())
                log.put(key, bundle.get(key));

            AuthenticatorDebug.print("[" + this.getClass().getSimpleName() + "] Intent = " + log.toString());
        } catch (JSONException e) {
            CommonRepository.getLogUtil().warn("[" + this.getClass().getSimpleName() + "] Intent 분석 실패(계속 진행)");
        }

        // A missing launchMode defaults to 3, which getProcessName and onPatternComplete treat as
        // pattern authentication.
        launchMode = bundle.getInt("launchMode", 3);
        organCode = bundle.getString("organCode", "");
        svcCode = bundle.getString("svcCode", "");
        authKeySalt = bundle.getByteArray("authKeySalt");
        tryCount = bundle.getInt("tryCount", AuthenticatorPreferences.getPatternMaxErrCount());
        // For example, if the maximum is 5 and the extras carry 9, tryCount becomes 5; a value of
        // 2 is kept as it is.
        if (tryCount > AuthenticatorPreferences.getPatternMaxErrCount())
        {
            tryCount = AuthenticatorPreferences.getPatternMaxErrCount();
        }

        useMode = bundle.getString("useMode", "bio");
        lockExpired = bundle.getBoolean("lockExpired", false);

        // The checks run in order, so only the first missing value is reported; an organCode or
        // svcCode absent from the bundle arrives as the empty-string default.
        if ("".equals(organCode)) {
            defaultErrorHandle("[" + this.getClass().getSimpleName() + "] Intent검증 실패 - 잘못된 파라메터(orgCode=null) 전달", null);
        } else if ("".equals(svcCode)) {
            defaultErrorHandle("[" + this.getClass().getSimpleName() + "] Intent검증 실패 - 잘못된 파라메터(svcCode=null) 전달", null);
        } else if (authKeySalt == null) {
            defaultErrorHandle("[" + this.getClass().getSimpleName() + "] Intent검증 실패 - 잘못된 파라메터(authKeySalt=null) 전달", null);
        }
    }

    /**
     * Maps launchMode to the label used in error messages: 1, 2 and 4 are registration, 3 is
     * authentication, 5 and 6 are deregistration, 7 is lookup, and anything else gets a generic
     * label.
     */
    protected String getProcessName() {
        String processName;
        switch (launchMode) {
            case 1:
            case 2:
            case 4:
                processName = "패턴등록";
                break;
            case 3:
                processName = "패턴인증";
                break;
            case 5:
            case 6:
                processName = "패턴해지";
                break;
            case 7:
                processName = "패턴조회";
                break;
            default:
                processName = "패턴프로세스";
                break;
        }
        return processName;
    }

    protected void nonUiInitialize() {
        // 패턴 프로세스 초기화
        try {
            // The presenter is built before the permission check, so onDestroy can recycle it even
            // when initialization stops at the error toast.
            patternPresenter = new PatternPresenter(this, actionHandler);
            // The error is raised only when both permissions are missing; having either one is
            // enough to continue.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                CommonRepository.getLogUtil().error("[" + this.getClass().getSimpleName() + "] 패턴 초기화 실패 - READ_PHONE_STATE 권한 없음", null);

                ToastViewModel message = new ToastViewModel(stringDAO.getString(R.string.err_miss_permission));
                message.appendAction(actionHandler.obtainMessage(102));
                actionHandler.obtainMessage(103, message).sendToTarget();
            } else {
                DeviceStatus deviceStatus = new DeviceStatus(this);
                // The device UUID, the service identifiers, the clamped tryCount, useMode and
                // lockExpired together set up the presenter for the chosen operation.
                patternPresenter.initialize(deviceStatus.getUuid(), organCode, svcCode, tryCount, useMode, lockExpired);
            }
        } catch (IllegalImplementException e) {
            CommonRepository.getLogUtil().error("[" + this.getClass().getSimpleName() + "] 패턴 초기화 실패", e);

            ToastViewModel message = new ToastViewModel(stringDAO.getString(R.string.default_err_message_no_retry));
            message.appendAction(actionHandler.obtainMessage(102));
            actionHandler.obtainMessage(103, message).sendToTarget();
        } catch (UnprocessableEnvironmentException e) {
            CommonRepository.getLogUtil().error("[" + this.getClass().getSimpleName() + "] 패턴 초기화 실패", e);

            ToastViewModel message = new ToastViewModel(stringDAO.getString(R.string.err_unprocessable));
            message.appendAction(actionHandler.obtainMessage(102));
            actionHandler.obtainMessage(103, message).sendToTarget();
        }

        // 스크린 캡처 방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Writes exactly the keys that getRemoteParameters reads, so restoring from this bundle
     * rebuilds the same state; renaming a key on one side alone would drop that value.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 프로세스 초기 값 백업
        outState.putInt("launchMode", launchMode);
        outState.putString("organCode", organCode);
        outState.putString("svcCode", svcCode);
        outState.putByteArray("authKeySalt", authKeySalt);
        outState.putInt("tryCount", tryCount);
        outState.putString("useMode", useMode);
        outState.putBoolean("lockExpired", lockExpired);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAction(Message msg) {
        if (msg == null) {
            defaultErrorHandle("잘못된 파라메터(onAction.message=null) 전달", null);
            return;
        }

        AuthenticatorDebug.print("[" + this.getClass().getSimpleName() + "] action=" + msg.what);

        switch (msg.what) {
            // 종료
            case 101:
            // Actions 101, 102 and 203 all remove the fragment and then finish.
            case 102:

                // 패턴 프래그먼트를 제거한다.
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                finish();
                break;
            // 화면갱신
            case 103:

                // The object must be a ViewModel; anything else, or null, becomes an error toast
                // instead of reaching the fragment.
                if (msg.obj == null) {
                    defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + "화면갱신 실패 - 잘못된 파라메터(obj=null) 전달", null);
                } else if (!(msg.obj instanceof ViewModel)) {
                    defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + "화면갱신 실패 - 잘못된 파라메터(obj=" + msg.obj.getClass().getSimpleName() + ") 전달", null);
                } else {
                    currentFragment.onViewModel((ViewModel) msg.obj);
                }
                break;
            // 초기화
            case 201:
                nonUiInitialize();
                break;
            // 패턴 완료
            case 202:
                // The object must be the drawn pattern as a byte array; other types are reported
                // with the process name for context.
                if (msg.obj == null) {
                    defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(obj=null) 전달", null);
                } else if (!(msg.obj instanceof byte[])) {
                    defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(obj=" + msg.obj.getClass().getSimpleName() + ") 전달", null);
                } else {
                    onPatternComplete((byte[]) msg.obj);
                }
                break;
            // 종료
            case 203:
                // 프래그먼트를 제거한다.
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                finish();
                break;
            // 패턴 재등록
            case 204:
                // Turns the current run into registration mode 1, so the next completed pattern
                // calls register with true, and the fragment shows the registration guide.
                launchMode = 1;
                currentFragment.onViewModel(new LabelViewModel(R.string.pattern_guide_reg));
                break;
            default:
                // An unknown action code is treated as an error and ends in the closing toast.
                defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(actionCode=" + msg.what + ") 전달", null);
        }
    }

    /**
     * Dispatches the finished pattern by launchMode: 1 and 2 call register with true and false, 3
     * and 4 call authenticate with false and true, 5 calls deregister with the salt and bytes, 6
     * calls forceDeregister and ignores the bytes, and 7 calls getPattern; any other mode,
     * including the default of -1, becomes an error.
     */
    protected void onPatternComplete(byte[] bytes) {
        // 마지막 Action
        switch (launchMode) {
            case 1:
                patternPresenter.register(authKeySalt, bytes, true);
                break;
            case 2:
                patternPresenter.register(authKeySalt, bytes, false);
                break;
            case 3:
                patternPresenter.authenticate(authKeySalt, bytes, false);
                break;
            case 4:
                patternPresenter.authenticate(authKeySalt, bytes, true);
                break;
            case 5:
                patternPresenter.deregister(authKeySalt, bytes);
                break;
            case 6:
                patternPresenter.forceDeregister();
                break;
            case 7:
                patternPresenter.getPattern(bytes);
                break;
            default:
                defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(launchMode=" + launchMode + ") 전달", null);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter, if action 201 made one, before the base class tears down.
        if (patternPresenter != null) {
            patternPresenter.recycle();
        }
        // The fields are cleared after the presenter is recycled.
        patternPresenter = null;
        stringDAO = null;

        super.onDestroy();
    }

    /**
     * Every validation and dispatch failure in this activity ends here: the detail is logged, and
     * the user sees only a generic no-retry message whose attached action 102 closes the activity.
     */
    @Override
    protected void defaultErrorHandle(String message, Throwable t) {
        CommonRepository.getLogUtil().error(message, t);

        ToastViewModel toast = new ToastViewModel(stringDAO.getString(R.string.default_err_message_no_retry));
        toast.appendAction(actionHandler.obtainMessage(102));
        actionHandler.obtainMessage(103, toast).sendToTarget();
    }

    /**
     * Its public signature with a View parameter fits an XML onClick handler, and it simply routes
     * to onBackPressed.
     */
    public void backButton(View view) {

        onBackPressed();
    }
}
