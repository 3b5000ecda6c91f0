/*
 * Drives a pattern-lock screen and turns its results into result codes for the calling app. A
 * constructor applies the pattern settings, then patternInit adds a PatternFragment to the host
 * activity and sets the request state. The fragment reports back through actionHandler, so
 * onAction runs on the main thread. Action 201 builds the presenter, 202 hands the drawn pattern
 * to the presenter according to launchMode, and 101, 102 and 203 finish the flow. Outcomes reach
 * the caller as a resultCode bundle through sendHandleMessage and as integer events through
 * mUIHandler. patternReg, patternAuth, patternDeReg and getPattern only rewrite the request state,
 * so the next completed pattern is handled by the new launchMode.
 */
package org.alvivik.mobile.authenticator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.data.service.KeyStoreService;
import org.alvivik.mobile.authenticator.data.source.AndroidKeyStoreDAO;
import org.alvivik.mobile.authenticator.domain.model.DeviceStatus;
import org.alvivik.mobile.authenticator.domain.presenter.PatternPresenter;
import org.alvivik.mobile.authenticator.ui.PatternActionComponent;
import org.alvivik.mobile.authenticator.ui.fragment.PatternFragment;
import org.alvivik.mobile.authenticator.ui.viewmodel.LabelViewModel;
import org.alvivik.mobile.data.source.ResStringDAO;
import org.alvivik.mobile.data.source.SharedPreferenceDAO;
import org.alvivik.mobile.exception.IllegalImplementException;
import org.alvivik.mobile.exception.UnprocessableEnvironmentException;
import org.alvivik.mobile.ui.viewmodel.ToastViewModel;
import org.alvivik.mobile.ui.viewmodel.ViewModel;

/**
 * @brief   패턴 처리
 */
public class NewPatternManager implements PatternActionComponent {


    /**
     * @brief   Context
     */
    static Context mContext;

    /**
     * @brief   호출앱 Handler
     */
    static Handler mHandler;

    /**
     * @brief   호출앱 UI Handler
     */
    static Handler mUIHandler;

    /**
     * @brief   이용기관용도 및 업무 Key
     */
    String useMode, organCode, svcCode;

    /**
     * @brief   Client Salt
     */
    protected byte[] authKeySalt;

    /**
     * @brief   Android String Resource Manager
     */
    protected ResStringDAO stringDAO;

    /**
     * @brief   패턴 ACTION Handler
     */
    protected Handler actionHandler;

    /**
     * @brief   패턴 Presenter
     */
    protected PatternPresenter patternPresenter;

    /**
     * @brief   LaunchMode(처리구분)
     */
    protected int launchMode = -1;


    /**
     * @brief   패턴 Error 허용 횟수
     */
    int tryCount = 5;

    /**
     * @brief   Client 내부 잠금 사용여부.
     */
    boolean lockExpired = true;

    /**
     * The single fragment shown for this manager. patternInit reuses it if it already exists, and
     * onAction removes it on 101 (unless launchMode is 7), 102 and 203.
     */
    protected PatternFragment currentFragment;
    /**
     * Looked up in patternInit. If the host layout has no such view this stays null and no
     * fragment is added, but the request state is still set.
     */
    protected FrameLayout fragmentContainer;

    /**
     * Host for fragment transactions, permission checks and the FLAG_SECURE window flag. It must
     * be assigned before patternInit runs, because patternInit calls findViewById on it.
     */
    FragmentActivity mActivity;


    /**
     * pathVisible, patternMinPoint and colorString are set only by the second constructor, which
     * passes them straight into its AuthenticatorBuilder.
     */
    boolean pathVisible;

    /**
     * Never below AuthenticatorPreferences.getPatternMinNumNodesNeed(). For example, a requested 2
     * with a preference minimum of 4 becomes 4.
     */
    int patternMinPoint;

    String colorString;
    /**
     * @brief   패턴 생성자
     * @param context               Context
     * @param handler               호출앱 Handler
     * @param uiHandler             호출앱 UI Handler
     * @param useModeCode           이용기관용도 Key
     * @param organCode             이용기관 기관코드
     * @param svcCode               이용기관 서비스코드
     * @param tryCount              제한 가능한 Retry 횟수
     * @param lockExpired           잠금만료여부
     * @param builder               builder(NewPatternManager에서 Setting 을 위해)
     * @param activity              Fragment 를 표시할 FragmentActivity
     */
    public NewPatternManager(Context context, Handler handler, String useModeCode, String organCode, String svcCode, int tryCount, boolean lockExpired, AuthenticatorBuilder builder, FragmentActivity activity, Handler uiHandler) {
        // mContext and mHandler are static, so each new instance overwrites them for every
        // instance. sendHandleMessage always reports to the handler of the most recent constructor
        // or setHandler call.
        mContext = context;
        mHandler = handler;

        this.useMode    = useModeCode;
        this.organCode = organCode;
        this.svcCode = svcCode;
        this.tryCount = tryCount;
        this.lockExpired = lockExpired;

        // Bound to the main looper, so onAction runs on the UI thread whichever thread posts the
        // action. It is created before patternInit because the fragment receives it there.
        this.actionHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onAction(msg);
            }
        };



        // This constructor sets the flag to false before applying the caller's builder. The second
        // constructor sets it to true before building its own.
        AuthenticatorPreferences.setUseSettingResValue(false);
        try {
            // A build failure is only printed. Construction continues with whatever pattern
            // settings were already in effect.
            builder.build();
        } catch (IllegalImplementException e) {
            e.printStackTrace();
        }

        // Stored before patternInit so the fragment receives this handler rather than an earlier
        // one.
        NewPatternManager.mUIHandler = uiHandler;
        stringDAO = new ResStringDAO(NewPatternManager.mContext);
        mActivity = activity; // FragmentActivity 받아옴(add,remove 하기 위해)
        try {
            // Any exception from patternInit is printed and swallowed, so the constructor returns
            // even if no fragment was shown.
            patternInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NewPatternManager(Context context, Handler handler, String useModeCode, String organCode, String svcCode, boolean pathVisible,int minPoint, String colorString, int tryCount, boolean lockExpired, FragmentActivity activity, Handler uiHandler) {
        mContext = context;
        mHandler = handler;

        this.useMode    = useModeCode;
        this.organCode = organCode;
        this.svcCode = svcCode;
        this.pathVisible = pathVisible;
        patternMinPoint = minPoint;
        // Raises a too-small minimum to the preference value. For example, minPoint 3 with a
        // preference of 4 gives patternMinPoint 4.
        if (minPoint < AuthenticatorPreferences.getPatternMinNumNodesNeed()) {
            patternMinPoint = AuthenticatorPreferences.getPatternMinNumNodesNeed();
        }
        this.colorString = colorString;

        this.tryCount = tryCount;
        this.lockExpired = lockExpired;

        this.actionHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onAction(msg);
            }
        };


        AuthenticatorPreferences.setUseSettingResValue(true);
        try {
            // Color.parseColor throws IllegalArgumentException for an unparsable string. Only
            // IllegalImplementException is caught here, so that exception leaves the constructor.
            new AuthenticatorBuilder()
                    .setPathVisible(pathVisible)
                    .setNodePolicy(3, 3, patternMinPoint)
                    .setLineUI(Color.parseColor(colorString),20)
                    .build();
        } catch (IllegalImplementException e) {
            e.printStackTrace();
        }

        NewPatternManager.mUIHandler = uiHandler;
        stringDAO = new ResStringDAO(NewPatternManager.mContext);
        mActivity = activity; // FragmentActivity 받아옴(add,remove 하기 위해)
        try {
            patternInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static, so this returns whichever UI handler was stored last by any instance.
     */
    public static Handler getUIHandler() {
        return mUIHandler;
    }

    /**
     * Replaces the UI handler shared by all instances and passes it to the live fragment, so later
     * fragment events also reach the new handler.
     */
    public void setUIHandler(Handler uiHandler) {
        this.mUIHandler = uiHandler;
        if (this.currentFragment != null) {
            this.currentFragment.setUIHandler(uiHandler);
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Changes the static handler, which redirects every later sendHandleMessage call from any
     * instance.
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * @brief	패턴 실패회수를 조회한다.
     */
    public int getFailCount() {
        // patternPresenter is created only when action 201 is handled in nonUiInitialize. Before
        // that, this call dereferences null.
        return patternPresenter.getFailCount();
    }


    /**
     * @brief	패턴 Init
     */
    public void patternInit() {
        // The same keys are read back by getRemoteParameters and, through setArguments, by the
        // fragment.
        Bundle intent = new Bundle();
        intent.putInt("launchMode", 0);
        // A fixed 16-byte ASCII salt, identical in every request method. getRemoteParameters
        // rejects only a null salt.
        intent.putByteArray("authKeySalt", "0123456789012345".getBytes());
        intent.putString("organCode", organCode);
        intent.putString("svcCode", svcCode);
        intent.putInt("tryCount", tryCount);
        intent.putString("useMode", useMode);
        intent.putBoolean("lockExpired", lockExpired);
        // Only the initial bundle names the fragment layout, because only patternInit creates the
        // fragment.
        intent.putInt("fragmentResId", R.layout.kaa_pattern_fragment_new);

        this.fragmentContainer = mActivity.findViewById(R.id.kftc_pattern_fragment_container);
        if (fragmentContainer != null) {
            if (currentFragment == null) {
                currentFragment = new PatternFragment();
            }
            currentFragment.setActionHandler(this.actionHandler);
            currentFragment.setUIHandler(mUIHandler);
            currentFragment.setArguments(intent);
            // commit() schedules the transaction rather than running it at once, so the fragment's
            // view exists only after the main thread processes it.
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.kftc_pattern_fragment_container,currentFragment).commit();

        }

        // Sets launchMode to 0, so the first pattern completion (action 202) reaches case 0 of
        // onPatternComplete and reinitializes the presenter.
        getRemoteParameters(intent);
    }

    public void patternReg() {
        Bundle intent = new Bundle();
        // patternReg leaves the fragment alone. It only switches launchMode to 1, so the next
        // completed pattern is registered with the first-registration flag set to true.
        intent.putInt("launchMode", 1);
        intent.putByteArray("authKeySalt", "0123456789012345".getBytes());
        intent.putString("organCode", organCode);
        intent.putString("svcCode", svcCode);
        intent.putInt("tryCount", tryCount);
        intent.putString("useMode", useMode);
        intent.putBoolean("lockExpired", lockExpired);

        getRemoteParameters(intent);
    }

    /**
     *	Key store 정보를 이용하여 패턴 등록여부를 판별
     */
    public boolean innerIsEnrollment() {
        boolean enrollYn = false;
        try {
            AndroidKeyStoreDAO keyStoreDAO = new AndroidKeyStoreDAO();
            String androidKeyAlias = "fidoKey";
            // With useMode "dotp", organCode "A" and svcCode "B", the prefix searched is
            // "dotp_A_B_dotpKey". Any other mode uses the "fidoKey" suffix.
            if ("dotp".equals(useMode) == true) {
                androidKeyAlias = "dotpKey";
            }
            // This is a prefix match, so any key alias starting with the composed string counts as
            // enrolled.
            enrollYn = keyStoreDAO.containsAliasStartWith(useMode + "_" + organCode + "_" + svcCode + "_" + androidKeyAlias);
        } catch (IllegalImplementException e) {
            // 조회 실패 시 미등록으로 처리
        } catch (UnprocessableEnvironmentException e) {
            // 조회 실패 시 미등록으로 처리
        }
        // Both keystore exceptions leave enrollYn false, so a failed lookup reads as not enrolled.
        return enrollYn;
    }

    /**
     * @brief	패턴 인증
     */
    public void patternAuth() {
        // Authentication switches to launchMode 3 only for an enrolled user. Otherwise "306" goes
        // to the caller and launchMode keeps its previous value.
        if (innerIsEnrollment() == true) {
            Bundle intent = new Bundle();
            intent.putInt("launchMode", 3);
            intent.putByteArray("authKeySalt", "0123456789012345".getBytes());
            intent.putString("organCode", organCode);
            intent.putString("svcCode", svcCode);
            intent.putInt("tryCount", tryCount);
            intent.putString("useMode", useMode);
            intent.putBoolean("lockExpired", lockExpired);

            getRemoteParameters(intent);
        } else {
            NewPatternManager.sendHandleMessage("306", null, null);
        }
    }

    /**
     * @brief	패턴 해지
     */
    public void patternDeReg() {
        // Deregistration follows the same enrollment gate as patternAuth, using launchMode 5.
        if (innerIsEnrollment() == true) {
            Bundle intent = new Bundle();
            intent.putInt("launchMode", 5);
            intent.putByteArray("authKeySalt", "0123456789012345".getBytes());
            intent.putString("organCode", organCode);
            intent.putString("svcCode", svcCode);
            intent.putInt("tryCount", tryCount);
            intent.putString("useMode", useMode);
            intent.putBoolean("lockExpired", lockExpired);

            getRemoteParameters(intent);
        } else {
            NewPatternManager.sendHandleMessage("306", null, null);
        }
    }

    /**
     * @brief	패턴 해지(강제해지)
     * 해당 기관, 서비스, 용도에 대해 단말 내부에 저장된 키를 해지한다.
     */
    public void patternDeRegForce() {
        // This path needs no fragment, presenter or pattern input. It works directly on the
        // keystore and shared preferences and reports at once.
        try {
            AndroidKeyStoreDAO androidKeyStore = new AndroidKeyStoreDAO();
            SharedPreferenceDAO sharedPreferenceDAO = new SharedPreferenceDAO(mContext);
            KeyStoreService keyStoreService = new KeyStoreService(androidKeyStore, sharedPreferenceDAO);
            // The prefix is useMode_organCode_svcCode, the same leading part that
            // innerIsEnrollment checks.
            keyStoreService.cleanSymmetricKey(useMode + "_" + organCode + "_" + svcCode);
            NewPatternManager.sendHandleMessage("000", null, null);
        } catch (Exception e) {
            // Any exception, including runtime ones, is reported as "306" and not rethrown.
            NewPatternManager.sendHandleMessage("306", null, null);
        }
    }

    /**
     * @brief	패턴 조회
     */
    public void getPattern(String code) {
        Bundle intent = new Bundle();
        intent.putInt("launchMode", 7);
        intent.putByteArray("authKeySalt", "0123456789012345".getBytes());
        intent.putString("organCode", organCode);
        intent.putString("svcCode", svcCode);
        intent.putInt("tryCount", tryCount);
        intent.putString("useMode", useMode);
        intent.putBoolean("lockExpired", lockExpired);
        // Only the lookup request carries pttnString. In launchMode 7 the drawn bytes are returned
        // unchanged from onPatternComplete.
        intent.putString("pttnString", code);

        getRemoteParameters(intent);
    }

    /**
     * @brief   전달받은 파라메터 처리 및 검증
     * @param intent    전달받은 파라메터
     */
    protected void getRemoteParameters(Bundle intent) {
        try {
            JSONObject intentToJson = new JSONObject();
            for (String key : intent.keySet()) {
                intentToJson.put(key, intent.get(key));
            }
        }
        catch (JSONException e) {
            CommonRepository.getLogUtil().warn("[" + this.getClass().getSimpleName() + "] Intent 분석 실패(계속 진행)");
        }

		/* 처리 코드(필수) */
        this.launchMode = intent.getInt("launchMode", 3);

		/* 기관 서비스 코드 */
        this.organCode = intent.getString("organCode", "");
        this.svcCode = intent.getString("svcCode", "");

		/* Client Request */
        this.authKeySalt = intent.getByteArray("authKeySalt");

		/* 재시도 횟수 */
        this.tryCount = intent.getInt("tryCount", AuthenticatorPreferences.getPatternMaxErrCount());
        // Caps the retry count at the preference maximum. For example, 10 requested with a maximum
        // of 5 becomes 5.
        if (this.tryCount > AuthenticatorPreferences.getPatternMaxErrCount()) {
            this.tryCount = AuthenticatorPreferences.getPatternMaxErrCount();
        }

		/* 사용용도 코드 */
        this.useMode = intent.getString("useMode", "bio");

		/* 잠금만료여부 */
        this.lockExpired = intent.getBoolean("lockExpired", false);

		/* 입력값 검증 */
        if ("".equals(organCode)) {
            // The checks run in order and only the first failure is reported. Bundle.getString
            // with a default returns "" for an absent or null value, so a null organCode fails
            // here. The fields are still overwritten before validation.
            defaultErrorHandle("[" + getClass().getSimpleName() + "] Intent검증 실패 - 잘못된 파라메터(orgCode=null) 전달", null);
        } else if ("".equals(svcCode)) {
            defaultErrorHandle("[" + getClass().getSimpleName() + "] Intent검증 실패 - 잘못된 파라메터(svcCode=null) 전달", null);
        } else if (authKeySalt == null) {
            defaultErrorHandle("[" + getClass().getSimpleName() + "] Intent검증 실패 - 잘못된 파라메터(authKeySalt=null) 전달", null);
        }
    }

    /**
     * @brief   오류처리(기본)
     * @param errorMessage     오류 메시지
     * @param e                 Exception
     */
    protected void defaultErrorHandle(String errorMessage, Throwable e) {
        // Posting 102 sends onAction down its failure branch: "100" to the caller, UI event 6
        // again and fragment removal. A validation error therefore also ends the flow.
        CommonRepository.getLogUtil().error(errorMessage, e);
        actionHandler.obtainMessage(102).sendToTarget();
        mUIHandler.obtainMessage(6).sendToTarget();
    }

    /**
     * @brief   오류메시지용 현재 처리로직 명 반환
     * @return 현재 진행중 처리로직 명
     */
    protected String getProcessName() {
        // Maps launchMode to the process name used in error messages. Modes 1, 2 and 4 are grouped
        // as registration and 5 and 6 as deregistration.
        switch (this.launchMode) {
            case 1:
            case 2:
            case 4:
                return "패턴등록";
            case 3:
                return "패턴인증";
            case 5:
            case 6:
                return "패턴해지";
            case 7:
                return "패턴조회";
            default:
                return "패턴프로세스";
        }
    }

    /**
     * @brief   Action 처리
     * @param msg   전송받은 이벤트 메시지
     */
    protected void onAction(Message msg) {
        // A null message goes through defaultErrorHandle, which in turn posts 102 and closes the
        // flow.
        if (msg == null) {
            defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(onAction.message=null) 전달", null);
            return;
        }


        AuthenticatorDebug.print("Bundle : " + msg.getData().toString());

        switch (msg.what) {
            case 101: {
                /* 인증성공 전달 */
                AuthenticatorDebug.print("[NewPatternManager] ACTION_FINISH_SUCCESS");
                // Deregistration modes report success without a payload. Every other mode needs
                // the presenter's byte[] result.
                if (launchMode == 5 || launchMode == 6)  {
                    /* 해지의 경우 별도 처리 */
                    AuthenticatorDebug.print("[NewPatternManager] UI Handler: EVENT_PATTERN_SUCCESS is sent.");
                    mUIHandler.obtainMessage(5).sendToTarget();
                    NewPatternManager.sendHandleMessage("000", null, null);
                } else if (msg.obj == null) {
                    NewPatternManager.sendHandleMessage("399", null, null);
                    mUIHandler.obtainMessage(6).sendToTarget();
                } else if (!(msg.obj instanceof byte[])) {
                    NewPatternManager.sendHandleMessage("399", null, null);
                    mUIHandler.obtainMessage(6).sendToTarget();
                } else {
                    mUIHandler.obtainMessage(5).sendToTarget();
                    AuthenticatorDebug.print("[NewPatternManager] UI Handler: EVENT_PATTERN_SUCCESS is sent.");
                    NewPatternManager.sendHandleMessage("000", (byte[]) msg.obj, null);
                }

                // fragment 제거
                if (launchMode != 7) {
                    mActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(currentFragment).commit();
                }

                break;
            }
            case 102: {
                /* 인증 실패, 오류에 대한 전달 */
                AuthenticatorDebug.print("[NewPatternManager] ACTION_FINISH_FAIL");
                // Failure removes currentFragment unconditionally, the same as the 203 branch.
                NewPatternManager.sendHandleMessage("100", null, null);
                mUIHandler.obtainMessage(6).sendToTarget();

                // fragment 제거
                mActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(currentFragment).commit();

                break;
            }
            case 103: {
                AuthenticatorDebug.print("[NewPatternManager] ACTION_UPDATE_VIEW");

                // Only ViewModel objects are accepted. Anything else ends the flow through
                // defaultErrorHandle.
                if (msg.obj == null) {
                    defaultErrorHandle("[" + this.getClass().getSimpleName() + "] 화면갱신 실패 - 잘못된 파라메터(obj=null) 전달", null);
                    return;
                } else if (!(msg.obj instanceof ViewModel)) {
                    defaultErrorHandle("[" + this.getClass().getSimpleName() + "] 화면갱신 실패 - 잘못된 파라메터(obj=" + msg.obj.getClass().getSimpleName() + ") 전달", null);
                    return;
                }

                if (msg.obj instanceof ToastViewModel) {
                    AuthenticatorDebug.print("[NewPatternManager] message.obj instanceof ToastViewModel");
                    ToastViewModel toastViewModel = (ToastViewModel) msg.obj;
                    String message = toastViewModel.getMessage();
                    // A toast with a null message sends no UI event at all.
                    if (message != null) {
                        // The exact match on the register-again text is tested first. Such a
                        // message therefore maps to event 3 even if it also contains the not-match
                        // text, which would otherwise give event 4.
                        if (stringDAO.getString(R.string.pattern_ex_not_match_reg_again).equals(message)
                        ) {
                            mUIHandler.obtainMessage(3).sendToTarget();
                        } else if (message.contains(stringDAO.getString(R.string.pattern_ex_not_match))) {
                            mUIHandler.obtainMessage(4).sendToTarget();
                        } else {
                            mUIHandler.obtainMessage(6).sendToTarget();
                        }
                    }
                } else if(msg.obj instanceof LabelViewModel) {
                    AuthenticatorDebug.print("[NewPatternManager] message.obj instanceof LabelViewModel");
                    AuthenticatorDebug.print("[NewPatternManager] EVENT_PATTERN_REG_REDRAW");
                    mUIHandler.obtainMessage(1).sendToTarget();
                } else {
                    AuthenticatorDebug.print("[NewPatternManager] message.obj instanceof what");
                    // Only view models that are neither toast nor label are passed back to the
                    // fragment to render.
                    currentFragment.onViewModel((ViewModel) msg.obj);
                }
                break;
            }
            case 201: {
                AuthenticatorDebug.print("[NewPatternManager] ACTION_PATTERN_INIT");
                // Action 201 is what creates patternPresenter. Every presenter use in this class
                // depends on it having arrived.
                nonUiInitialize();

                break;
            }
            case 202: {
                AuthenticatorDebug.print("[NewPatternManager] ACTION_PATTERN_COMPLETE");
                // Pattern data must be a byte[]. It goes to onPatternComplete, which acts
                // according to the current launchMode.
                if (msg.obj == null) {
                    defaultErrorHandle("[" + getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(obj=null) 전달", null);
                    return;
                } else if (!(msg.obj instanceof byte[])) {
                    defaultErrorHandle("[" + getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(obj=" + msg.obj.getClass().getSimpleName() + ") 전달", null);
                    return;
                }
                onPatternComplete((byte[]) msg.obj);
                break;
            }
            case 204: {
                AuthenticatorDebug.print("[NewPatternManager] ACTION_PATTERN_REG_AGAIN");
                // After a failed confirmation, this returns the flow to first-time registration,
                // so the next pattern calls register with true.
                launchMode = 1;
                break;
            }
            case 203: {
                AuthenticatorDebug.print("[NewPatternManager] ACTION_PATTERN_ERR_COUNT_OVER");
                // Reaching the error limit reports "011", sends UI event 4 and closes the
                // fragment.
                NewPatternManager.sendHandleMessage("011", null, null);

                mUIHandler.obtainMessage(4).sendToTarget();
                // fragment 제거
                mActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(currentFragment).commit();
                break;
            }
            // An unknown action sends "399" and UI event 6, then defaultErrorHandle posts 102. The
            // caller therefore also receives "100" and the fragment is removed.
            default: {
                /* 예기치 않은 오류에 대한 전달 */
                AuthenticatorDebug.print("[NewPatternManager] default");
                NewPatternManager.sendHandleMessage("399", null, null);
                mUIHandler.obtainMessage(6).sendToTarget();
                defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(actionCode=" + msg.what + ") 전달", null);
                break;
            }
        }
    }

    protected void nonUiInitialize() {
        try {

            // The presenter is created before the permission check, so it exists even when
            // initialization then fails.
            patternPresenter = new PatternPresenter(mActivity, actionHandler);

            // Initialization fails only when both READ_PHONE_STATE and READ_PHONE_NUMBERS are
            // denied. Either grant lets it continue.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( mActivity, Manifest.permission.READ_PHONE_NUMBERS ) != PackageManager.PERMISSION_GRANTED) {

                CommonRepository.getLogUtil().error("[" + this.getClass().getSimpleName() + "] 패턴 초기화 실패 - READ_PHONE_STATE 권한 없음", null);
                this.actionHandler.obtainMessage(102).sendToTarget();
            } else {
                DeviceStatus deviceStatus = new DeviceStatus(mActivity);

                patternPresenter.initialize(deviceStatus.getUuid(), organCode, svcCode, tryCount, useMode, lockExpired);
            }
        } catch(IllegalImplementException e){
            CommonRepository.getLogUtil().error("[" + this.getClass().getSimpleName() + "] 패턴 초기화 실패", e);
            this.actionHandler.obtainMessage(102).sendToTarget();
        } catch(UnprocessableEnvironmentException e){
            CommonRepository.getLogUtil().error("[" + this.getClass().getSimpleName() + "] 패턴 초기화 실패", e);
            this.actionHandler.obtainMessage(102).sendToTarget();
        }
        // FLAG_SECURE is added on every path, including after a failed initialization, because it
        // sits outside the try.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    protected void onPatternComplete(byte[] keyPrivate) {
        // Dispatches the drawn pattern by launchMode. Case 0 reinitializes, 1 and 2 register with
        // the flag true or false, 3 and 4 authenticate with the flag false or true, 5 and 6
        // deregister, and 7 echoes the bytes back.
        switch (launchMode) {
            case 0: /* 패턴 초기화 */
                // This repeats the nonUiInitialize setup. A DeviceStatus constructor failure is
                // only printed and leaves deviceStatus null, which then posts 102.
                DeviceStatus deviceStatus = null;
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission( mActivity, Manifest.permission.READ_PHONE_NUMBERS ) != PackageManager.PERMISSION_GRANTED) {

                    CommonRepository.getLogUtil().error("[" + this.getClass().getSimpleName() + "] 패턴 초기화 실패 - READ_PHONE_STATE 권한 없음", null);
                    this.actionHandler.obtainMessage(102).sendToTarget();
                } else {
                    try {
                        deviceStatus = new DeviceStatus(mActivity);
                    } catch (UnprocessableEnvironmentException e) {
                        e.printStackTrace();
                    }

                    if (deviceStatus == null) {
                        this.actionHandler.obtainMessage(102).sendToTarget();
                    } else {
                        patternPresenter.initialize(deviceStatus.getUuid(), organCode, svcCode, tryCount, useMode, lockExpired);
                    }
                }

                break;
            case 1: /* 패턴 등록 시작(최초 수행) */

                patternPresenter.register(authKeySalt, keyPrivate, true);
                break;
            case 2: /* 패턴 재등록 시작 */
                patternPresenter.register(authKeySalt, keyPrivate, false);
                break;
            case 3: /* 패턴 인증 시작 */
                patternPresenter.authenticate(authKeySalt, keyPrivate, false);
                break;
            case 5: /* 패턴 해지 수행 */
                patternPresenter.deregister(authKeySalt, keyPrivate);
                break;
            case 6: /* 패턴 강제 해지 수행 */
                patternPresenter.forceDeregister();
                break;
            case 7: /* 패턴 조회 시작 */
                // Lookup skips the presenter. Posting 101 with the raw bytes makes onAction send
                // "000" with those bytes as resultData.
                this.actionHandler.obtainMessage(101, keyPrivate).sendToTarget();
                break;
            case 4: /* 패턴 인증 */
                patternPresenter.authenticate(authKeySalt, keyPrivate, true);
                break;
            default:
                // Unknown modes, including the initial -1, end the flow through
                // defaultErrorHandle.
                defaultErrorHandle("[" + this.getClass().getSimpleName() + "] " + getProcessName() + " 실패 - 잘못된 파라메터(launchMode=" + this.launchMode + ") 전달", null);
                return;
        }
    }


    /**
     * @brief   호출앱 Handler에 메시지를 전송한다.
     * @param rtnCD         resultCode
     * @param rtnData       resultData
     * @param errorMessage  errorMessage
     */
    public static void sendHandleMessage(String rtnCD, byte[] rtnData, String errorMessage) {

        // A new Message has what 0, so the caller tells results apart only by the bundle's
        // resultCode.
        Message msg = new Message();
        Bundle intent = new Bundle();
        // resultData and errorMessage are added only when non-null, so the caller must treat both
        // keys as optional.
        if(null != rtnData) {
            intent.putByteArray("resultData", rtnData);
        }
        intent.putString("resultCode", rtnCD);
        if(null != errorMessage) {
            intent.putString("errorMessage", errorMessage);
            AuthenticatorDebug.print("[NewPatternManager] errorMessage :  " + errorMessage);
        }

        msg.setData(intent);
        // Uses the static handler set by the most recent constructor or setHandler. If no instance
        // has been constructed yet, it is null and this call throws.
        mHandler.sendMessage(msg);
    }


}
