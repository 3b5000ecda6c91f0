/*
 * Reuses NewPatternManager's request handling but, instead of attaching a fragment, starts an
 * activity with the request bundle as extras. getRemoteParameters clears invalidRequest, lets the
 * superclass read the bundle, and launches only if defaultErrorHandle did not run meanwhile.
 * defaultErrorHandle logs the error, sets the flag and sends code 100 with the message.
 */
package org.alvivik.mobile.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.ui.activity.KFTCPatternActivity;

/**
 * 패턴 처리(화면 실행형). NewPatternManager 와 같은 요청(patternReg, patternAuth, patternDeReg, getPattern)을
 * 호출앱 화면에 Fragment 를 붙이는 대신 패턴 Activity(기본 KFTCPatternActivity)를 실행해 처리한다.
 * 결과는 같은 방식으로 호출앱 Handler 에 {resultCode, resultData, errorMessage} 로 전달된다.
 */
public class PatternManager extends NewPatternManager {

    /**
     * The activity to launch; the first constructor keeps KFTCPatternActivity, the second replaces
     * it with the given class.
     */
    private Class<?> patternActivity = KFTCPatternActivity.class;

    private boolean invalidRequest;

    public PatternManager(Context context, Handler handler, String useModeCode, String organCode, String svcCode, int tryCount, boolean lockExpired, AuthenticatorBuilder builder) {
        super(context, handler, useModeCode, organCode, svcCode, tryCount, lockExpired, builder, null, null);
    }

    public PatternManager(Context context, Handler handler, String useModeCode, String organCode, String svcCode, boolean pathVisible, int minPoint, String colorString, int tryCount, boolean lockExpired, Class<?> activity) {
        super(context, handler, useModeCode, organCode, svcCode, pathVisible, minPoint, colorString, tryCount, lockExpired, null, null);
        this.patternActivity = activity;
    }

    /**
     * 화면은 패턴 Activity 가 만들므로 붙일 Fragment 가 없다.
     */
    @Override
    public void patternInit() {
    }

    /**
     * 요청을 검증한 뒤 요청값을 Intent extra 로 담아 패턴 Activity 를 실행한다.
     */
    @Override
    protected void getRemoteParameters(Bundle intent) {
        // Cleared for every request so an error from an earlier one doesn't block this launch.
        invalidRequest = false;
        super.getRemoteParameters(intent);
        if (invalidRequest) {
            return;
        }
        Intent activityIntent = new Intent(mContext, patternActivity).putExtras(intent);
        if (!(mContext instanceof Activity)) {
            // Starting an activity from a context that isn't an Activity needs the new-task flag.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(activityIntent);
    }

    @Override
    protected void defaultErrorHandle(String errorMessage, Throwable e) {
        CommonRepository.getLogUtil().error(errorMessage, e);
        invalidRequest = true;
        NewPatternManager.sendHandleMessage("100", null, errorMessage);
    }
}
