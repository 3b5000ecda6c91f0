/*
 * Runs pattern registration, authentication and deregistration from static methods, without being
 * an Activity itself. All request data, handlers and managers live in static fields, which the
 * setters fill and later calls reuse. When a FragmentActivity has been supplied through
 * setActivity, the flows reuse one NewPatternManager built in patternInit and swap its result
 * handler for each stage. Without one, they fall back to creating a PatternManager against the
 * given Context. Registration captures the pattern twice and forwards the second result to
 * openActivityHandler only if the two byte arrays match. Authentication and deregistration are
 * identical flows. The expected call order is setActivity, setReqData, setUiHandler, patternInit,
 * then setOpenActivityHandler, and finally one of patternReg, patternAuth or patternDeReg.
 */
package kr.or.alvivik.openauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.alvivik.mobile.authenticator.AuthenticatorBuilder;
import org.alvivik.mobile.authenticator.NewPatternManager;
import org.alvivik.mobile.authenticator.PatternManager;

public class KFTCBioOpenPatternActivity implements KFTCBioOpenConst {

    /**
     * When non-null, it selects the NewPatternManager path in all three flows. It is the same
     * object as mActivity, which finishActivity closes.
     */
    private static FragmentActivity mPatternActivity =null;
    private static Handler openActivityHandler;
    private static Activity mActivity;

    private static Bundle mReqData=null;

    private static int mPatternMinPoint = 6;

    /**
     * Derived in setReqData. patternAuth and patternDeReg use it, but registration always uses
     * "open".
     */
    private static String keyStorePrefix;
    private static String authTechCode;
    private static String siteCode;
    private static String svcCode;

    /**
     * The caller's UI handler. The registration relay forwards manager UI messages to it, and the
     * success step messages it directly.
     */
    private static Handler openPatternUiHandler;

    /**
     * Built once from resources by whichever flow runs first, unless setAuthenticatorBuilder
     * supplied one. After that it is shared by every later manager.
     */
    private static AuthenticatorBuilder mAuthenticatorBuilder;

    /**
     * Created only by patternInit. The flows on the FragmentActivity path dereference it without
     * checking, so patternInit must have succeeded before they run.
     */
    private static NewPatternManager newPatternManager;

    /**
     * Only logs. Instances carry no state, because every field is static.
     */
    public KFTCBioOpenPatternActivity() {
        KFTCBioOpenDebug.print("KFTCBioOpenPatternActivity onCreate");
    }



    /**
     * Caches the site, service and tech codes and derives the key store prefix, so later calls
     * need no Bundle. A Bundle without a tech code throws on the comparison below.
     */
    public static void setReqData(Bundle data){
        mReqData=data;
        authTechCode=mReqData.getString("DATA_KEY_AUTH_TECH_CODE");
        siteCode= mReqData.getString("DATA_KEY_SITE_CODE");
        svcCode= mReqData.getString("DATA_KEY_SVC_CODE");
        // Example: "122" gives "open", while any other code such as "131" gives "open_131".
        if(authTechCode.equals("122")){
            keyStorePrefix="open";
        }else{
            keyStorePrefix="open_" + authTechCode;
        }
    }

    /**
     * Once this is null, the NewPatternManager flows stop delivering results. Registration drops a
     * matching second capture, and the non-null checks in authentication skip success.
     */
    public static void clearActivityHandler(){
        openActivityHandler=null;
    }

    public static void finishActivity(){
        if(mActivity!=null){
            mActivity.finish();
        }
    }


    public static void setOpenActivityHandler(Handler openActivityHandler){
        KFTCBioOpenPatternActivity.openActivityHandler=openActivityHandler;
    }



    /**
     * Stores the same activity twice: as the manager host and as the target of finishActivity.
     */
    public static void setActivity(FragmentActivity activity){
        mPatternActivity=activity;
        mActivity=activity;
    }



    /**
     * The parameters shadow the static siteCode and svcCode, so the manager uses the values passed
     * here rather than the ones from setReqData. keyStorePrefix, mAuthenticatorBuilder and
     * openPatternUiHandler are read now, so their setters must run first.
     */
    public static void patternInit(final String siteCode, final String svcCode){
        // Replaces any previously set result handler with one that only closes the activity. A
        // caller that wants results must call setOpenActivityHandler after this.
        openActivityHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                finishActivity();
                Bundle msgData=msg.getData();
                byte[] resultData = msgData.getByteArray("resultData");
                String code=msgData.getString("resultCode");
                // Both branches are empty, so this default handler's only effect is
                // finishActivity, whatever the result code.
                if (code.equals("000")) {

                } else {

                }
                return false;
            }
        });
        if(mPatternActivity !=null){
            try {
                // Any construction failure is only printed, which leaves newPatternManager unset
                // or holding a previous instance.
                newPatternManager=new NewPatternManager(mPatternActivity, openActivityHandler,keyStorePrefix, siteCode, svcCode,  5,true
                        , mAuthenticatorBuilder, mPatternActivity,openPatternUiHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    private static void clearVariable() {
        mPatternActivity =null;
        openPatternUiHandler=null;
        openActivityHandler=null;
    }


    public static void setUiHandler(Handler patternUiHandler){
        openPatternUiHandler=patternUiHandler;
    }



    // 등록 로직
    public static void patternReg(final Context activity){
        // Registration: two captures that must match. On the FragmentActivity path one
        // NewPatternManager serves both stages by swapping its result handler. On the fallback
        // path each stage builds its own PatternManager with the prefix "open".
        KFTCBioOpenDebug.print("[KFTCBioOpenPatternActivity] patternReg() ");
        // The first flow to run builds the shared builder from app resources. Later flows reuse
        // it, even if those resources were meant to differ.
        if(mAuthenticatorBuilder==null){
            AuthenticatorBuilder authenticatorBuilder=new AuthenticatorBuilder();
            authenticatorBuilder
                    .setPathVisible(activity.getResources().getBoolean(R.bool.kftc_pattern_path_visible))
                    .setErrPathVisible(activity.getResources().getBoolean(R.bool.kftc_pattern_err_path_visible))
                    .setNodePolicy(3, 3, 6)
                    .setLineUI(activity.getResources().getColor(R.color.kftc_pattern_path_color), activity.getResources().getInteger(R.integer.kftc_pattern_path_width));
            setAuthenticatorBuilder(authenticatorBuilder);
        }

        if(mPatternActivity !=null){
            KFTCBioOpenDebug.print("[KFTCBioOpenPatternActivity] newPatternManager");

            // Relays every UI message to the caller except what == 5, so the manager's own 5 never
            // reaches openPatternUiHandler. Only the explicit send in the success step delivers
            // that code.
            final Handler openRegUiHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    // openPatternUiHandler is not null-checked, so setUiHandler must have been
                    // called before a UI message arrives.
                    if(msg!=null&&msg.what!=5){
                        openPatternUiHandler.sendEmptyMessage(msg.what);
                    }
                    return false;
                }
            });
            newPatternManager.setUIHandler(openRegUiHandler);
            // The first-stage handler is installed before getPattern below, so the first capture's
            // result arrives here.
            newPatternManager.setHandler(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    Bundle msgData = msg.getData();
                    // Kept final so the second-stage callback can compare the first capture with
                    // the second.
                    final byte[] resultData1 = msgData.getByteArray("resultData");
                    String code = msgData.getString("resultCode");
                    if (code.equals("000")) {
                        if(openRegUiHandler!=null){
                            Message message= Message.obtain(openRegUiHandler);
                            // Signals the caller's UI, through the relay, that the first drawing
                            // was accepted and the second should begin.
                            openRegUiHandler.sendEmptyMessage(1);
                        }
                        // Swapped in before getPattern so the next capture goes to the comparison
                        // stage instead of re-entering this one.
                        newPatternManager.setHandler(new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message msg) {
                                Bundle msgData = msg.getData();
                                byte[] resultData2 = msgData.getByteArray("resultData");
                                String code = msgData.getString("resultCode");
                                if (code.equals("000")) {
                                    try {
                                        KFTCBioOpenDebug.print("resultData1 : " + KFTCBioOpenUtil.hexEncode(resultData1));
                                        KFTCBioOpenDebug.print("resultData2 : " + KFTCBioOpenUtil.hexEncode(resultData2));

                                    } catch (KFTCBioOpenException e) {
                                        e.printStackTrace();
                                    }
                                    // A null handler means a result was already delivered or
                                    // cleared. In that case the capture is ignored, neither
                                    // matching nor restarting.
                                    if(openActivityHandler!=null){
                                        // Byte-content comparison; two null captures also count as
                                        // equal.
                                        if (Arrays.equals(resultData1, resultData2)) {
                                            /* Auth Success */
                                            Message message = Message.obtain(openActivityHandler);
                                            message.setData(msg.getData());
                                            openActivityHandler.sendMessage(message);
                                            // Cleared right after sending, so a later capture in
                                            // this flow cannot deliver a second registration
                                            // result.
                                            openActivityHandler=null;
                                            if(openPatternUiHandler!=null){
                                                Message cmdMsg=Message.obtain(openPatternUiHandler);
                                                // Sent straight to the caller's UI handler because
                                                // the relay above filters out this code.
                                                openPatternUiHandler.sendEmptyMessage(5);
                                            }
                                        } else {// 둘이 일치하지 않는 경우
                                            if(openRegUiHandler!=null){
                                                Message cmdMsg=Message.obtain(openRegUiHandler);
                                                // Goes through the relay, so the caller's UI
                                                // receives 3 before the flow restarts.
                                                openRegUiHandler.sendEmptyMessage(3);
                                            }

                                            // Starts over from the first capture. The handlers are
                                            // swapped again, so the user redraws twice.
                                            patternReg(activity);
                                            return false;
                                        }
                                    }

                                } else {
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                                    Message message = Message.obtain(openActivityHandler);
                                    message.setData(msg.getData());
                                    openActivityHandler.sendMessage(message);
                                    return false;
                                }
                                return false;
                            }
                        }));

                        // Requests the second capture. The empty prompt leaves any wording to the
                        // UI handler.
                        newPatternManager.getPattern("");

                    } else {
                        // A failed first capture is forwarded without a second prompt, and
                        // openActivityHandler stays set.
                        KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                        Message message = Message.obtain(openActivityHandler);
                        message.setData(msg.getData());
                        openActivityHandler.sendMessage(message);
                        return false;
                    }
                    return false;
                }
            }));

            // Requests the first capture; the handler above processes its result.
            newPatternManager.getPattern("");
            return;
        }
        // Reached only without a FragmentActivity. In that case newPatternManager and both UI
        // handlers take no part.
        KFTCBioOpenDebug.print("[KFTCBioOpenPatternActivity] PatternManager");

        PatternManager manager = new PatternManager(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {

                final byte[] resultData1 = msg.getData().getByteArray("resultData");
                String code = msg.getData().getString("resultCode");

                if (code.equals("000")) {

                    // A fresh PatternManager for the second capture, built only after the first
                    // succeeded.
                    PatternManager manager = new PatternManager(activity, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {

                            byte[] resultData2 = msg.getData().getByteArray("resultData");

                            String code = msg.getData().getString("resultCode");

                            if (code.equals("000")) {

                                try {
                                    KFTCBioOpenDebug.print("resultData1 : " + KFTCBioOpenUtil.hexEncode(resultData1));
                                    KFTCBioOpenDebug.print("resultData2 : " + KFTCBioOpenUtil.hexEncode(resultData2));

                                } catch (KFTCBioOpenException e) {
                                    e.printStackTrace();
                                }

                                // A match forwards the second capture's Bundle without clearing
                                // openActivityHandler, unlike the FragmentActivity path.
                                if (Arrays.equals(resultData1, resultData2)) {
                                    /* Auth Success */
                                    Message message = Message.obtain(openActivityHandler);
                                    message.setData(msg.getData());
                                    openActivityHandler.sendMessage(message);
                                    return false;
                                } else {
                                    // The mismatch message is a toast here, whereas the
                                    // FragmentActivity path signals it to the UI handler.
                                    Toast.makeText(activity, activity.getString(R.string.kftc_bio_pattern_reg_not_match), Toast.LENGTH_SHORT).show();
                                    patternReg(activity);
                                    return false;
                                }
                            } else {
                                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                                Message message = Message.obtain(openActivityHandler);
                                message.setData(msg.getData());
                                openActivityHandler.sendMessage(message);
                                return false;
                            }
                        }
                    }), "open", siteCode, svcCode, 5, true, mAuthenticatorBuilder);
                    // The second prompt text comes from string resources; the first comes from
                    // kftc_bio_pattern_reg_first.
                    manager.getPattern(activity.getString(R.string.kftc_bio_pattern_reg_second));

                } else {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                    Message message = Message.obtain(openActivityHandler);
                    message.setData(msg.getData());
                    openActivityHandler.sendMessage(message);
                    return false;
                }
                return false;
            }
        }), "open", siteCode, svcCode, 5, true, mAuthenticatorBuilder);
        manager.getPattern(activity.getString(R.string.kftc_bio_pattern_reg_first));

    }

    // 인증 로직
    public static void patternAuth(final Context activity){
        // Authentication with a single capture. The result goes to openActivityHandler and the
        // activity closes. The flow is the same as patternDeReg apart from the log text.
        KFTCBioOpenDebug.print("[KFTCBioOpenPatternActivity] patternAuth() ");
        if(mAuthenticatorBuilder==null){
            AuthenticatorBuilder authenticatorBuilder=new AuthenticatorBuilder();
            authenticatorBuilder
                    .setPathVisible(activity.getResources().getBoolean(R.bool.kftc_pattern_path_visible))
                    .setErrPathVisible(activity.getResources().getBoolean(R.bool.kftc_pattern_err_path_visible))
                    .setNodePolicy(3, 3, 6)
                    .setLineUI(activity.getResources().getColor(R.color.kftc_pattern_path_color), activity.getResources().getInteger(R.integer.kftc_pattern_path_width));
            setAuthenticatorBuilder(authenticatorBuilder);
        }
        // With a FragmentActivity, the shared NewPatternManager gets a one-stage handler.
        // Otherwise a PatternManager reports straight to the caller.
        if(mPatternActivity !=null){

            Handler handler=new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    // Closes the activity before inspecting the result, so it closes on failure
                    // too.
                    finishActivity();

                    Bundle msgData=msg.getData();
                    byte[] resultData = msgData.getByteArray("resultData");
                    String code=msgData.getString("resultCode");
                    if (code.equals("000")) {
                        // On success the result is sent at most once, because the handler is
                        // cleared afterwards. If it is already null, success passes silently.
                        if(openActivityHandler!=null){
                            Message message= Message.obtain(openActivityHandler);
                            message.setData(msgData);
                            openActivityHandler.sendMessage(message);
                            openActivityHandler=null;
                        }
                        /* Auth Success */

                    } else {
                        // Failures are forwarded without clearing the handler, so the caller can
                        // receive a later attempt's result.
                        KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");

                        Message message = Message.obtain(openActivityHandler);
                        message.setData(msg.getData());
                        openActivityHandler.sendMessage(message);
                    }
                    return false;
                }
            });
            // Replaces whatever handler a previous flow installed on the shared manager.
            newPatternManager.setHandler(handler);
            newPatternManager.getPattern("패턴을 그려주세요");
            return;
        }
        // The caller's handler is passed directly, so results arrive unfiltered, and this path
        // closes no activity.
        PatternManager manager = new PatternManager(activity, openActivityHandler, keyStorePrefix, siteCode, svcCode, 5, true, mAuthenticatorBuilder);
        manager.getPattern("패턴을 그려주세요");
    }


    /**
     * Overrides the lazily built builder. It must be called before the manager is created, because
     * NewPatternManager receives the builder in patternInit.
     */
    public static void setAuthenticatorBuilder(AuthenticatorBuilder authenticatorBuilder){
        mAuthenticatorBuilder=authenticatorBuilder;
    }


    /**
     * Deregistration with a single capture, using the prefix derived in setReqData. Success and
     * failure are handled exactly as in patternAuth.
     */
    public static void patternDeReg(final Context activity){
        KFTCBioOpenDebug.print("[KFTCBioOpenPatternActivity] patternDeReg() ");
        if(mAuthenticatorBuilder==null){
            AuthenticatorBuilder authenticatorBuilder=new AuthenticatorBuilder();
            authenticatorBuilder
                    .setPathVisible(activity.getResources().getBoolean(R.bool.kftc_pattern_path_visible))
                    .setErrPathVisible(activity.getResources().getBoolean(R.bool.kftc_pattern_err_path_visible))
                    .setNodePolicy(3, 3, 6)
                    .setLineUI(activity.getResources().getColor(R.color.kftc_pattern_path_color), activity.getResources().getInteger(R.integer.kftc_pattern_path_width));
            setAuthenticatorBuilder(authenticatorBuilder);
        }
        if(mPatternActivity !=null){

            Handler handler=new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    // Closes the activity before the result code is checked.
                    finishActivity();

                    Bundle msgData=msg.getData();
                    byte[] resultData = msgData.getByteArray("resultData");
                    String code=msgData.getString("resultCode");
                    if (code.equals("000")) {
                        if(openActivityHandler!=null){
                            Message message= Message.obtain(openActivityHandler);
                            message.setData(msgData);
                            openActivityHandler.sendMessage(message);
                            openActivityHandler=null;
                        }
                        /* Auth Success */

                    } else {
                        KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");

                        Message message = Message.obtain(openActivityHandler);
                        message.setData(msg.getData());
                        openActivityHandler.sendMessage(message);
                    }
                    return false;
                }
            });
            newPatternManager.setHandler(handler);
            newPatternManager.getPattern("패턴을 그려주세요");
            return;
        }
        // Without a FragmentActivity, a new PatternManager reports directly to
        // openActivityHandler, which must already be set.
        PatternManager manager = new PatternManager(activity, openActivityHandler, keyStorePrefix, siteCode, svcCode, 5, true, mAuthenticatorBuilder);
        manager.getPattern("패턴을 그려주세요");
    }
}
