/*
 * Runs one pattern operation, either registration, authentication or deregistration, inside this
 * Activity, using state that static setters store before the Activity starts. onCreate reads the
 * request Bundle set by setReqData and the business code from the launching Intent, then creates a
 * PatternManager. That manager reports back through openActivityHandler. Registration asks for the
 * pattern twice and compares the two captured byte arrays. A match forwards the second result to
 * openActivityHandler, and a mismatch shows a toast and starts over. Every field is static, so
 * cancelAuthenticate and finishActivity act on whichever instance ran onCreate last.
 */
package kr.or.alvivik.openauth;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.Arrays;

import org.alvivik.mobile.authenticator.PatternManager;
import org.alvivik.mobile.authenticator.ui.activity.KFTCPatternActivity;

public class KFTCBioOpenOldPatternActivity extends Activity implements KFTCBioOpenConst {

    /**
     * Receives the outcome of every flow. Success and error results are both forwarded here as the
     * Bundle that PatternManager produced.
     */
    private static Handler openActivityHandler;
    /**
     * Set in onCreate and never cleared, so the static cancel and finish helpers can still reach
     * an instance after it has been destroyed.
     */
    private static Activity mActivity;
    private static Bundle mReqData=null;

    /**
     * Stays null until setActivity is called or the first onCreate runs, which then defaults it to
     * KFTCPatternActivity.
     */
    private static Class<?> mPatternActivity=null;

    /**
     * Passed to every PatternManager this class creates, so a new value only affects managers
     * created after setPatternMinPoint.
     */
    private static int mPatternMinPoint = 6;
    
    /**
     * Registration in two stages. Each stage's callback runs when the user finishes a capture, and
     * the second stage is only built inside the first stage's success branch. It always uses the
     * key store prefix "open", not the prefix onCreate derives from the tech code.
     */
    private void patternReg(){
        String siteCode=mReqData.getString("DATA_KEY_SITE_CODE");
        String svcCode=mReqData.getString("DATA_KEY_SVC_CODE");

        PatternManager manager = new PatternManager(mActivity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {

                // Declared final so the second-stage callback can read the first capture and
                // compare it with the second.
                final byte[] resultData1 = msg.getData().getByteArray("resultData");
                String code = msg.getData().getString("resultCode");

                // Only "000" counts as success; any other code skips the second capture. A null
                // code would throw here.
                if (code.equals("000")) {

                    PatternManager manager = new PatternManager(mActivity, new Handler(new Handler.Callback() {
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

                                // Arrays.equals compares content, and it also returns true when
                                // both captures are null.
                                if (Arrays.equals(resultData1, resultData2)) {
                                    /* Auth Success */
                                    Message message = Message.obtain(openActivityHandler);
                                    // Forwards the second capture's Bundle, together with its
                                    // result code, as the registration result.
                                    message.setData(msg.getData());
                                    openActivityHandler.sendMessage(message);
                                    return false;
                                } else {
                                    Toast.makeText(mActivity, getString(R.string.kftc_bio_pattern_reg_not_match), Toast.LENGTH_SHORT).show();
                                    // A mismatch restarts from the first prompt. The restart is
                                    // async through the manager callbacks, so the user simply
                                    // repeats both drawings.
                                    patternReg();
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
                    }), "open", siteCode, svcCode, true, mPatternMinPoint,"#ffe333",5,true, mPatternActivity);
                    manager.getPattern(getString(R.string.kftc_bio_pattern_reg_second));

                } else {
                    // A failed first capture is forwarded as-is, and no second prompt is shown.
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                    Message message = Message.obtain(openActivityHandler);
                    message.setData(msg.getData());
                    openActivityHandler.sendMessage(message);
                    return false;
                }
                return false;
            }
        }),"open",siteCode,svcCode,true,mPatternMinPoint,"#ffe333",5,true, mPatternActivity);
        manager.getPattern(getString(R.string.kftc_bio_pattern_reg_first));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Recorded before any manager is created so the callbacks and the static helpers use this
        // instance.
        mActivity=this;

        if(mPatternActivity==null){
            mPatternActivity=KFTCPatternActivity.class;
        }

        // setReqData must have run before this Activity is created. These reads sit outside the
        // try block below, so a missing Bundle is not reported through sendErrorCode.
        String authTechCode=mReqData.getString("DATA_KEY_AUTH_TECH_CODE");
        String siteCode=mReqData.getString("DATA_KEY_SITE_CODE");
        String svcCode=mReqData.getString("DATA_KEY_SVC_CODE");
        // Example: a tech code of "122" keeps the prefix "open", while "130" gives "open_130".
        // AUTH and DEREG use this prefix.
        String keyStorePrefix="open";
        if(!authTechCode.equals("122")){
            keyStorePrefix="open_" + authTechCode;
        }

        Bundle extra=getIntent().getExtras();
        String bizTypeCode=extra.getString("DATA_KEY_BIZ_CODE");

        try {

            // Any code other than REG, AUTH or DEREG starts no manager, and the Activity stays
            // open with nothing shown.
            if (bizTypeCode.equals("REG")) {// 등록
                patternReg();

            } else if (bizTypeCode.equals("AUTH")) {// 인증

                // In AUTH and DEREG, openActivityHandler is passed directly, so the manager's
                // result reaches the caller unchanged.
                PatternManager manager = new PatternManager(mActivity, openActivityHandler, keyStorePrefix, siteCode, svcCode, true, mPatternMinPoint,"#ffe333",5,true, mPatternActivity);
                manager.getPattern("패턴을 그려주세요");

            }else if (bizTypeCode.equals("DEREG")){// 해제

                PatternManager manager = new PatternManager(mActivity, openActivityHandler, keyStorePrefix, siteCode, svcCode, true, mPatternMinPoint,"#ffe333",5,true, mPatternActivity);
                manager.getPattern("패턴을 그려주세요");

            }
        }catch (Throwable t){
            // Any Throwable here, including a null business code, reports -4399 and closes the
            // Activity.
            KFTCBioOpenDebug.print("[MsgProcessConnect] Error : Message is null");
            KFTCBioOpenManager.sendErrorCode(mActivity, -4399);

            finishActivity();
        }
    }

    public static void setReqData(Bundle data){
        mReqData=data;
    }

    public static void setOpenActivityHandler(Handler openActivityHandler){
        KFTCBioOpenOldPatternActivity.openActivityHandler=openActivityHandler;
    }

    /**
     * Routes cancellation through the normal back-press handling of the most recent instance. It
     * does nothing if onCreate never ran.
     */
    public static void cancelAuthenticate(){

        if(mActivity!=null){
            mActivity.onBackPressed();
        }

    }

    public static void finishActivity(){

        if(mActivity!=null){
            mActivity.finish();
        }

    }

    /**
     * Must be called before the manager is created; the value is read only in its constructor
     * arguments.
     */
    public static void setPatternMinPoint(int patternMinPoint){
        mPatternMinPoint = patternMinPoint;
    }

    public static void setActivity(Class<?> activity){
        mPatternActivity=activity;
    }

}
