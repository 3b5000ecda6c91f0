/*
 * Connects a certificate SDK that runs as JavaScript inside a WebView with the host app. Calls
 * from the page, and from native code, build a JSON request, add app data, the certificate
 * sequence number and any stored simple-key token, and then post a JavaScript call to the WebView
 * on the handler's thread. The page replies through success or fail. success reads the reply's
 * shape and its "cmd" field, stores sign results, the last used certificate, the sequence number
 * and the simple-key token, and then notifies the optional listener. The sequence number is shared
 * state. It lives in a field, or in shared preferences in last-used mode, and it keys where the
 * simple-key token is stored. A successful issue or renew reply leaves the token in memory, and
 * regSimpleKeyToken needs it there before it can register.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance holds the results of one WebView's exchanges. Every reply overwrites the shared
 * fields, so only the latest request's outcome can be read back.
 */
public class RSKSWFinCertManager {
    /**
     * These purpose strings are sent as the first argument of the page's entry function. success
     * matches the reply's cmd against them with equals or startsWith.
     */
    public static String INIT = "INIT"; //공동인증서 SDK 최초 호출시 실행
    public static String ISSUE = "ISSUE"; //공동인증서 발급
    public static String RENEW = "RENEW"; //공동인증서 갱신
    public static String MANAGE = "MANAGE"; //공동인증서 관리(저장 / 삭제 / 변경)
    public static String CMS = "CMS"; //인증서 서명(CMS 규격)
    public static String PKCS1 = "PKCS1"; //인증서 서명(원문서명 규격)

    /**
     * The noUI names begin with their base name, so the startsWith checks in success and
     * cmdIsKindOfSign put them in the same branch as CMS or PKCS1.
     */
    public static String CMS_noUI = "CMS_noUI"; //인증서 서명(CMS 규격)
    public static String PKCS1_noUI = "PKCS1_noUI"; //인증서 서명(원문서명 규격)

    public static String REG_SIMPLE_KEY = "REG_SIMPLE_KEY"; //간편 비밀번호 지문 등록
    public static String GET_CERT_FROM_SIGN = "GET_CERT_FROM_SIGN"; //전자서명값으로부터 signed cert 추출 및 인증서 정책 추출
    public static String GET_CERT_INFO = "GET_CERT_INFO"; //인증서 경로로부터 인증서 정보 추출
    public static String MIXED_SIGN = "MIXED_SIGN"; //일반/간편인증 병렬 서명
    public static String MIXED_SIGN_noUI = "MIXED_SIGN_noUI";//일반/간편인증 병렬 서명 noUI

    public static String MYDATA_SIGN = "MYDATA_SIGN"; // 마이데이터 서명(정본인가 모듈)
    public static String MYDATA_SIGN_noUI = "MYDATA_SIGN_noUI"; // 마이데이터 서명(정본인가 모듈)_noUI

    public static final int POLICY_PERSON = 0;
    public static final int POLICY_CORP = 1;

    /**
     * The keystore alias is this prefix plus sequence number, "_" and type. The preference key is
     * the prefix plus sequence number only. With sequence 12 and type "F" these give prefix+"12_F"
     * and prefix+"12".
     */
    private static String TOKEN_ID_PRE = "RSKSW_YESKEY_SIMPLEKEY_TOKEN_";
    Context mContext;
    WebView mWebView;
    /**
     * These are instance constants, not static. Pass one of them to setSaveCertSeqNumMode.
     */
    public final int USE_CERT_MODE_DEFAULT = 0;
    public final int USE_CERT_MODE_LAST_USED = 1;
    /**
     * In the default mode the sequence number lives only in mCertSeqNum and is lost with the
     * instance. Last-used mode also persists it across instances.
     */
    int saveCertSeqNumMode = USE_CERT_MODE_DEFAULT;
    /**
     * The no-argument Handler binds to the looper of the constructing thread. Build the manager on
     * the WebView's UI thread, because JavascriptInterface methods run on a WebView background
     * thread and must post back before touching the WebView.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the most recent error. setError, fail and the validation in regSimpleKeyToken
     * overwrite it, and it is never cleared on success.
     */
    RSKSWException mError;
    RSKSWKeystore mKeystore = null;
    RSKSWFinCertListener mCallback = null;
    String lastCmd = null;
    String lastUsedCert = null;
    String caOrg = "yessign";
    Map<String, Object> mCertInfo = null;
    long mCertSeqNum = 0;
    String simpleKeyToken = null;
    String simpleKeyType = null;
    String rValue = null;
    /**
     * Name of the page's JavaScript function. Web-side success and failure callbacks use this name
     * with "_success" or "_fail" appended.
     */
    String mFinCertSDKCall = "callFinCert";

    /**
     * Each entry is the enriched JSON string returned by setSignParam, collected until
     * initSignParams clears the list.
     */
    ArrayList<String> signParams;
    public ArrayList<RSKSWFinCertSign> signResults ;
    public String myDataSignResult;

    public String getSimpleKeyToken() {
        return simpleKeyToken;
    }

    public void setSaveCertSeqNumMode(int mode) {
        this.saveCertSeqNumMode = mode;
    }

    /**
     * A null or empty name keeps the current caller name.
     */
    public void setFinCertSDKCaller(String fincertSdkCaller) {
        if (fincertSdkCaller != null && fincertSdkCaller.length() > 0) {
            mFinCertSDKCall = fincertSdkCaller;
        }
    }

    public RSKSWFinCertManager(Context ctx, WebView webView, RSKSWFinCertListener listener) {
        mContext = ctx;
        mWebView = webView;
        mKeystore = new RSKSWKeystore(mContext);
        mCallback = listener;
        signParams = new ArrayList<String>();
        signResults = new ArrayList<RSKSWFinCertSign>();
        myDataSignResult= null;

		// A negative library state is only logged. The instance is still fully built and usable.
		int state = RSKSWFinCertManager.getLibraryState(mContext);
		RSKSWLog.d("raon", "RSKSWFinCertManager state : " + state);
		if (state < 0) {
			RSKSWLog.d("raon", "Fail to init RSKSWFinCertManager : -8013");
		}
    }

    public RSKSWFinCertManager(Context ctx, WebView webView) {
        this(ctx, webView, null);
    }

    /**
     * getInstance is called first so the library exists before its activation state is queried.
     */
    public static int getLibraryState(Context ctx) {
        RSKSWLibrary.getInstance(ctx);
        // 라이브러리 초기화를 한다.
        int state = RSKSWLibrary.getLibraryState(RSKSWLibrary.STATE_ACTIVATE_FINCERT);
        return state;
    }

    @JavascriptInterface
    public void initSdk(String res) {

        RSKSWLog.d("raon", "res : " + res);
        try {
            JSONObject param = new JSONObject(res);
            param.put("clientOrigin", mContext.getPackageName());
            param.put("clientType", "ANDROID");
            param.put("uniqVal", RSKSWUtils.getUniqueId(mContext));
            callFinCertSDK(INIT, param.toString());

        } catch (RSKSWException | JSONException e1) {
            RSKSWLog.d("raon", "ERR!! " + e1.getMessage());
            RSKSWLog.printStackTrace(e1);
            setError(-8602, null);
        }
    }


    @JavascriptInterface
    public void issue(String res) {
        try {
            JSONObject param = new JSONObject(res);
            callFinCertSDK(RSKSWFinCertManager.ISSUE, param.toString());

        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            setError(-8602, null);
        }

    }

    @JavascriptInterface
    public void renew(String res) {
        // The stored token is looked up by the current getCertSeqNum and the requested type. If no
        // token can be decrypted, the renew request is sent without one.
        try {
            JSONObject param = new JSONObject(res);

            if (param.has("simpleKeyType")) {
                String token = loadSimpleKeyToken(param.getString("simpleKeyType"));
                if (token != null && token.length() > 0) {
                    param.put("simpleKeyToken", token);
                }
            }
            RSKSWLog.d("raon", "renew : " + param.toString());
            callFinCertSDK(RSKSWFinCertManager.RENEW, param.toString());

        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            setError(-8602, null);
        }

    }

    @JavascriptInterface
    public void initSignParams() {
        signParams.clear();
    }

    @JavascriptInterface
    public void addSignParam(String type, String res) {
        String param = setSignParam(type, res);
        signParams.add(param);
    }

    @JavascriptInterface
    public int signWithSignParams(boolean useCloud) {
        int ret = -8602;
        if (signParams.size() <= 0) {
            setError(-8002, "서명 파라미터가 입력되지 않았습니다.");
            ret = -8002;
        } else {
            try {
                JSONArray param = new JSONArray();
                for (int i = 0; i < signParams.size(); i++) {
                    param.put(new JSONObject(signParams.get(i)));
                }
                RSKSWLog.d("raon","signparam for mixedSign : " + param.toString());
                if (useCloud){
                    callFinCertSDK(MIXED_SIGN_noUI, param.toString());

                }else {
                    callFinCertSDK(MIXED_SIGN, param.toString());

                }
                ret = 0;
            } catch (JSONException e) {
                RSKSWLog.printStackTrace(e);
                setError(-8602, null);
                ret = -8602;
            }

        }
        return ret;
    }

    @JavascriptInterface
    public void sign(String fincertCall, String res) {
        // The caller's fincertCall is used directly as the purpose, so any command name, including
        // the noUI variants, can be sent.
        String param = setSignParam(fincertCall, res);
        RSKSWLog.d("raon", "sign : " + param);
        callFinCertSDK(fincertCall, param);
    }

    @JavascriptInterface
    public void myDataSign(String res, boolean useCloud) {
        // With useCloud the request goes out as MYDATA_SIGN_noUI. The reply is recognised by the
        // MYDATA_SIGN prefix in success.
        String param = setSignParam(null, res);
        if (useCloud){
            callFinCertSDK(MYDATA_SIGN_noUI, param);

        }else {
            callFinCertSDK(MYDATA_SIGN, param);

        }
    }

    @JavascriptInterface
    public String setSignParam(String fincertCall, String res) {
        String param = null;
        try {
            JSONObject obj = new JSONObject(res);
            if (obj.has("simpleKeyType")) {
                if (obj.has("certSeqNum")) {
                    setCertSeqNum(obj.getLong("certSeqNum"));
                } else if (getCertSeqNum() > 0) {
                    obj.put("certSeqNum", getCertSeqNum());
                }
                String token = loadSimpleKeyToken(obj.getString("simpleKeyType"));
                if (token != null && token.length() > 0) {
                    obj.put("simpleKeyToken", token);
                }
            }
            param = obj.toString();
            RSKSWLog.d("raon","signparam : " + param);
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
            setError(-8602, null);
        }
        return param;
    }

    @JavascriptInterface
    public void regSimpleKeyToken(String type) {
        mError = null;

        // The checks run in order, and a later failure overwrites an earlier message. type must be
        // exactly one character, and the sequence number must be positive.
        if (simpleKeyToken == null || simpleKeyToken.length() <= 0) {
            setError(-8002, "필수파라미터(simpleKeyToken)가 설정되지 않았습니다.");
        } else if (type == null || type.length() != 1) {
            setError(-8002, "필수파라미터(type)가 설정되지 않았습니다.");
        } else if (getCertSeqNum() <= 0) {
            setError(-8002, "필수파라미터(mCertSeqNum)가 설정되지 않았습니다.");
        }

        if (mError != null) {
            RSKSWLog.d("raon", "failFromApp param : " + this.setErrParam(mError));
            // Errors go to the listener when there is one. Otherwise they go to the page's "_fail"
            // callback as JSON.
            if (mCallback != null) {
                mCallback.fail(mError);
            } else {
                this.sendWebCallback(this.setErrParam(mError), false);
            }
            return;
        }

        try {
            // The token is stored before the page is asked to register it, so a storage failure
            // means no REG_SIMPLE_KEY request is sent.
            saveSimpleKeyToken(this.simpleKeyToken, type);
        } catch (RSKSWException e) {
            this.setError(e.errorCode, e.getMessage());
            if (mCallback != null) {
                mCallback.fail(mError);
            } else {
                this.sendWebCallback(this.setErrParam(mError), false);
            }

            RSKSWLog.printStackTrace(e);

            return;
        }

        String param = genRegSimpleKeyTokenParam(this.simpleKeyToken, type);
        RSKSWLog.d("raon", "param : " + param);
        callFinCertSDK(REG_SIMPLE_KEY, param);
    }

    private String genRegSimpleKeyTokenParam(String simpleKeyToken, String simpleKeyType) {
        // On a JSON failure this returns null, and sendCallback then calls the page with the
        // command only.
        String param = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("certSeqNum", getCertSeqNum());
            obj.put("simpleKeyToken", simpleKeyToken);
            obj.put("simpleKeyType", simpleKeyType);
            param = obj.toString();
        } catch (JSONException e) {
            RSKSWLog.d("error", "간편인증 등록 원문생성 실패 ");
            RSKSWLog.printStackTrace(e);

        }
        return param;
    }

    @JavascriptInterface
    public void getSignerCertFromSignedVal(final String signedVal) {
        //On UIThread call WebView
        RSKSWLog.d("raon", "in getSignerCertFromSignedVal : " + signedVal);

        // An empty signature sets -1100 and reaches only the listener. Without a listener nothing
        // is reported.
        if (signedVal == null || signedVal.length() <= 0) {

            mError = new RSKSWFinCertError(-1100, "서명이 없습니다.");
            if (mCallback != null) {
                mCallback.fail(mError);
            }

            return;
        }

        // This method is also called from success on the JavaScript thread, so the request is
        // posted before it reaches the WebView.
        handler.post(new Runnable() {
            @Override
            public void run() {


                try {
                    JSONObject param = new JSONObject();
                    param.put("signedVal", signedVal);

                    RSKSWLog.d("raon","init param" + param.toString());
                    callFinCertSDK(RSKSWFinCertManager.GET_CERT_FROM_SIGN, param.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });



    }

    @JavascriptInterface
    public void getCertInfo(String certPath) {
        try {
            JSONObject param = new JSONObject();
            param.put("certificate", certPath);
            callFinCertSDK(RSKSWFinCertManager.GET_CERT_INFO, param.toString());

        } catch (JSONException e) {
            RSKSWLog.d("error", "인증서 정보 요청 원문생성 실패 ");
            RSKSWLog.printStackTrace(e);

        }

    }
    @JavascriptInterface
    public void manage() {
        // A null param makes sendCallback call the page with the command alone.
        callFinCertSDK(MANAGE, null);
    }



    /**
     * This overload is not exposed to JavaScript. It lets native code pass options along with
     * MANAGE.
     */
    public void manage(String param) {


        callFinCertSDK(MANAGE, param);
    }



    /**
     * Appends to the existing results without clearing, unlike the sign branches of success.
     */
    public void setSignResults(ArrayList<JSONObject> jsonrsts) {
        for (int i = 0; i < jsonrsts.size(); i++) {
            RSKSWFinCertSign sign = new RSKSWFinCertSign(jsonrsts.get(i));
            signResults.add(sign);
        }
    }

    @JavascriptInterface
    public void success(String res) {
        RSKSWLog.d("raon", "success res :" + res);

        try {
            // nextValue reads only the first JSON value, to choose the array or object branch. The
            // full text is then parsed again for real.
            Object json = new JSONTokener(res).nextValue();

            if (json instanceof JSONArray) { //sign

                JSONArray jsonrsts = new JSONArray(res);

                //재설정
                lastCmd = MIXED_SIGN;
                signResults.clear();
                myDataSignResult= null;

                for (int i = 0; i < jsonrsts.length(); i++) {
                    RSKSWFinCertSign sign = new RSKSWFinCertSign(jsonrsts.getJSONObject(i));
                    signResults.add(sign);
                }

                if (signResults.size() > 0) {
                    RSKSWFinCertSign firstSign = signResults.get(0);
                    // If the first result has no certificate, a GET_CERT_FROM_SIGN round trip
                    // fills lastUsedCert later. successSign fires before that reply, so
                    // lastUsedCert can still hold the previous certificate when the listener runs.
                    if (firstSign.getCert() == null) {
                        getSignerCertFromSignedVal(firstSign.getSign(0)); //사용된 인증서 및 인증서정책 조회
                    } else {
                        lastUsedCert = firstSign.getCert();
                    }
                }

                if (mCallback != null) {
                    mCallback.successSign();
                }

            } else if (json instanceof JSONObject) { //init 이나 getCertFromSignedVal 등

                JSONObject jresult = new JSONObject(res);
                // A missing cmd throws JSONException. It is caught at the end and only logged, so
                // no listener call happens.
                String cmd = jresult.getString("cmd");
                if (cmd.equals(INIT)) {
                    if (mCallback != null) {
                        mCallback.successInit();
                    }

                } else if (cmd.startsWith(CMS) || cmd.startsWith(PKCS1)) { //CMS or PKCS1

                    //재설정
                    signResults.clear();
                    myDataSignResult= null;

                    RSKSWFinCertSign sign = new RSKSWFinCertSign(jresult);
                    signResults.add(sign);

                    // For CMS the certificate is recovered by sending the first signature back as
                    // GET_CERT_FROM_SIGN. A PKCS1 reply carries the certificate itself.
                    if (cmd.startsWith(CMS)) {
                        getSignerCertFromSignedVal(sign.signedVals.get(0));
                    } else if (cmd.startsWith(PKCS1)) {
                        lastUsedCert = sign.getCert();
                    }

                    if (mCallback != null) {
                        mCallback.successSign();
                    }

                } else if (cmd.startsWith(MYDATA_SIGN)) {

                    //재설정
                    signResults.clear();
                    // The raw reply text is kept whole. Only the first entry's signedConsent is
                    // used to look up the signer certificate.
                    myDataSignResult = res;

                    if (jresult.has("signedDataList")) {
                        JSONArray signedDataArr = jresult.getJSONArray("signedDataList");
                        JSONObject certInfoDict =signedDataArr.getJSONObject(0);
                        String signForCert = certInfoDict.getString("signedConsent");
                        getSignerCertFromSignedVal(signForCert);
                    }

                    if (mCallback != null) {
                        mCallback.successMyDataSign();
                    }

                } else if (cmd.equals(ISSUE) || cmd.equals(RENEW)) {
                    String cert;
                    long certSeqNum = 0;
                    cert = jresult.isNull("certificate") ? null : jresult.getString("certificate");
                    certSeqNum = jresult.isNull("certSeqNum") ? 0 : jresult.getLong("certSeqNum");

                    lastUsedCert = cert; //최종인증서
                    if (certSeqNum > 0) {
                        setCertSeqNum(certSeqNum);

                    }
                    RSKSWLog.d("raon", "sign certSeqNum : " + getCertSeqNum());

                    //simplekey 생성된것이 있으면 저장
                    if (jresult.has("simpleKeyToken") && !jresult.isNull("simpleKeyToken")) {
                        simpleKeyToken = jresult.getString("simpleKeyToken");
                        RSKSWLog.d("raon", "cmp simpleKeyToken received");
                    }
                } else if (cmd.equals(GET_CERT_FROM_SIGN)) {
                    String cert;
                    cert = jresult.isNull("certificate") ? null : jresult.getString("certificate");
                    lastUsedCert = cert; //최종인증서

                    if (mCallback != null) {
                        mCallback.successGetCertFromSign();
                    }
                } else if (cmd.equals(GET_CERT_INFO)) {

                    setCertInfo(jresult); // tells the listener once the info is kept

                } else {
                    if (mCallback != null) {
                        mCallback.successRegSimpleKeyToken();
                    }

                }

            }
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
        }
    }

    boolean cmdIsKindOfSign() {
        boolean ret = false;
        if (lastCmd != null) {
            ret = lastCmd.startsWith(CMS) || lastCmd.startsWith(PKCS1) || lastCmd.equals(MIXED_SIGN);
        }
        return ret;
    }

    @JavascriptInterface
    public void fail(String res) {
        RSKSWLog.d("raon", "fail res : " + res);

        mError = new RSKSWFinCertError(res);

        if (mCallback != null) {
            mCallback.fail(mError);
        }
    }

    /**
     * The purpose becomes the cmd argument, so the page receives callFinCert("PURPOSE", 'json')
     * under the configured name.
     */
    void callFinCertSDK(String purpose, String param) {
        this.sendCallback(mFinCertSDKCall, purpose, param);
    }

    void sendWebCallback(String param, boolean success) {
        // Passing a null cmd selects the single-argument form, callback('json').
        String finCertCallback = mFinCertSDKCall;
        if (success) {
            finCertCallback = finCertCallback + "_success";
        } else {
            finCertCallback = finCertCallback + "_fail";
        }
        this.sendCallback(finCertCallback, null, param);
    }

    // Escapes a value for use inside a quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * There are three call shapes: callback('param') when cmd is null, callback("cmd", 'param'),
     * and callback("cmd") when param is null. With both cmd and param null, string concatenation
     * sends the text null inside the quotes.
     */
    void sendCallback(final String callback, final String cmd, final String param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String jsCmd = escapeJs(cmd);
                String jsParam = escapeJs(param);
                if (cmd == null) {
                    RSKSWLog.d("FINCERT", callback + "('" + param + "')");
                    mWebView.evaluateJavascript(callback + "('" + jsParam + "')", null);
                } else {
                    if (param != null) {
                        RSKSWLog.d("FINCERT",  callback + "& cmd : " + cmd + " &param ; " + param);
                        RSKSWLog.d("FINCERT",  callback + "& cmd : " + cmd + " &param ; " + param);
                        mWebView.evaluateJavascript( callback + "(\"" + jsCmd + "\", '" + jsParam + "')", null);
                    } else {
                        mWebView.evaluateJavascript( callback + "(\"" + jsCmd + "\")", null);
                    }
                }
            }
        });
    }


    /**
     * A new map replaces the previous one on every reply. The int 0 in the ternary widens to long,
     * so certSeqNum is always stored as a Long. A failing getString leaves the map partly filled
     * and the listener uncalled. The stored sequence number is not changed here.
     */
    private void setCertInfo(JSONObject certInfo) {
        mCertInfo = new HashMap<String, Object>();
        mCertInfo.put("allCertInfo", certInfo);
        try {
            mCertInfo.put("certSeqNum", certInfo.isNull("certSeqNum" )? 0: certInfo.getLong("certSeqNum"));
            mCertInfo.put("certSubjectDn", certInfo.isNull("certSubjectDn") ? null : certInfo.getString("certSubjectDn"));
            mCertInfo.put("notBeforeDtm", certInfo.isNull("notBeforeDtm") ? null : certInfo.getString("notBeforeDtm"));
            mCertInfo.put("notAfterDtm", certInfo.isNull("notAfterDtm") ? null : certInfo.getString("notAfterDtm"));
            mCertInfo.put("policyOid", certInfo.isNull("policyOid") ? null : certInfo.getString("policyOid"));
            if (mCallback != null) {
                mCallback.successGetCertInfo();
            }
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
        }

    }

    private String setErrParam(RSKSWException e) {

        String jsonParam = null;
        // Both branches produce the error's JSON form through error2json, which sendWebCallback
        // passes to the page's "_fail" function.
        if (e instanceof RSKSWFinCertError) {
            RSKSWFinCertError error = (RSKSWFinCertError) e;
            jsonParam = error.error2json();
        } else {
            jsonParam = e.error2json();
        }
        return jsonParam;
    }

    public RSKSWFinCertSign getSign(int index) {
        RSKSWFinCertSign ret = null;
        // A negative or out-of-range index returns null instead of throwing.
        if (signResults != null && signResults.size() > index && index >= 0) {
            ret = signResults.get(index);
        }
        return ret;
    }

    public String getMyDataSignResult() {
        return myDataSignResult;
    }

    public RSKSWException getError() {

        return mError;
    }

    public String getLastUsedCert() {

        return lastUsedCert;
    }

    public String getCaOrg() {

        return caOrg;
    }

    @JavascriptInterface
    public long getCertSeqNum() {
        long certSeqNum = 0;
        if (saveCertSeqNumMode == USE_CERT_MODE_LAST_USED) {
            certSeqNum = RSKSWUtils.loadLongFromSharedPreferences("LAST_USED_CERT_SERIAL", mContext);
        } else {
            certSeqNum = mCertSeqNum;
            RSKSWLog.d("raon", "getCertSeqNum:" + certSeqNum);
        }
        return certSeqNum;
    }

    @JavascriptInterface
    public void setCertSeqNum(long certSeqNum) {
        RSKSWLog.d("raon", "setCertSeqNum:" + certSeqNum);
        // The field is updated in both modes, so switching back to default mode keeps the last
        // value that was set.
        if (saveCertSeqNumMode == USE_CERT_MODE_LAST_USED) {
            RSKSWUtils.saveLongToSharedPreferences("LAST_USED_CERT_SERIAL", certSeqNum, mContext);
        }
        mCertSeqNum = certSeqNum;
    }

    public void setSimpleKeyToken(String token) {
        simpleKeyToken = token;
    }

    public Map<String, Object> getCertInfo() {

        return mCertInfo;
    }

    /**
     * The ciphertext is keyed by sequence number only, while the alias also includes the type.
     * Registering another type for the same sequence number replaces the stored ciphertext.
     * Encryption runs before the sequence number check, so a non-positive number fails only after
     * encrypting.
     */
    private void saveSimpleKeyToken(String simpleKey, String type) throws RSKSWException {

        RSKSWLog.d("raon", "save token");

        byte[] cryptSimple = null;
        byte[] byteKey = simpleKey.getBytes();

        cryptSimple = mKeystore.encryptRSA(TOKEN_ID_PRE + getCertSeqNum() +"_"+type, byteKey);

        if (cryptSimple == null) {
            throw new RSKSWFinCertError(-2100, "지문 등록 실패 - 암호화 실패");
        } else if (getCertSeqNum() <= 0) {
            throw new RSKSWFinCertError(-2100, "지문 등록 실패 - 시리얼이 잘못됨");
        }

        String sCrypt = RSKSWUtils.encode(cryptSimple, Base64.NO_WRAP);

        RSKSWUtils.saveToSharedPreferences(TOKEN_ID_PRE + getCertSeqNum(), sCrypt, mContext);


    }


    /**
     * Any RSKSWException from Base64 decoding or RSA decryption turns into null. Callers then send
     * their request without a token.
     */
    private String loadSimpleKeyToken(String type) {

        byte[] arrDecrypted = null;
        String token = RSKSWUtils.loadFromSharedPreferences(TOKEN_ID_PRE + getCertSeqNum(), mContext);
        RSKSWLog.d("raon", "load sCrypt : " + token);


        try {
            arrDecrypted = RSKSWUtils.decode(token, Base64.NO_WRAP);
            arrDecrypted = mKeystore.decryptRSA(TOKEN_ID_PRE + getCertSeqNum() +"_"+type, arrDecrypted);

        } catch (RSKSWException e) {
            RSKSWLog.printStackTrace(e);
            arrDecrypted = null;
        }


        if (arrDecrypted == null) {
            token = null;
        } else {
            token = new String(arrDecrypted);
            RSKSWLog.d("raon", "load token");

        }

        return token;
    }

    /**
     * Only records the error. Each caller decides whether to report it to the listener or the
     * page.
     */
    void setError(int errorCode, String errorMessage) {
        mError = new RSKSWException(errorCode, errorMessage);
    }


    /**
     * Not static. Building one writes the outer sequence number and simpleKeyToken, so parsing a
     * reply changes the manager's state.
     */
    public class RSKSWFinCertSign {

        ArrayList<String> signedVals;
        String simpleKeyToken;
        String rValue;
        ArrayList<String> hashedVals;
        String hashAlg;
        String cert;


        /**
         * A missing signedVals throws and is caught, leaving an empty signature list and all later
         * fields null. hashedVals, hashAlg and certificate are optional.
         */
        public RSKSWFinCertSign(JSONObject jsonSign) {
            try {
                long seqNum = 0;
                if (jsonSign.isNull("certSeqNum")) {
                    seqNum = 0;
                } else {
                    seqNum = jsonSign.getLong("certSeqNum");
                }
                if (seqNum > 0) {
                    // A reply without a positive certSeqNum keeps the manager's current number.
                    setCertSeqNum(seqNum);
                }
                RSKSWLog.d("raon", "sign certSeqNum : " + getCertSeqNum());

                JSONArray jsArryVals = null;
                signedVals = new ArrayList<String>();
                jsArryVals = jsonSign.getJSONArray("signedVals");
                for (int i = 0; i < jsArryVals.length(); i++) {
                    // toString turns non-string array entries into their JSON text instead of
                    // failing.
                    String str = jsArryVals.get(i).toString();
                    signedVals.add(str);
                }

                simpleKeyToken = jsonSign.isNull("simpleKeyToken") ? null : jsonSign.getString("simpleKeyToken");
                // This runs even for a null token, so a reply without simpleKeyToken clears the
                // manager's in-memory token.
                setSimpleKeyToken(simpleKeyToken);
                rValue = jsonSign.isNull("rValue") ? null : jsonSign.getString("rValue");

                jsArryVals = null;
                hashedVals = new ArrayList<String>();
                jsArryVals = jsonSign.isNull("hashedVals") ? null : jsonSign.getJSONArray("hashedVals");

                if (jsArryVals != null) {
                    for (int i = 0; i < jsArryVals.length(); i++) {
                        String str = jsArryVals.get(i).toString();
                        hashedVals.add(str);
                    }

                }

                hashAlg = jsonSign.isNull("hashAlg") ? null : jsonSign.getString("hashAlg");
                cert = jsonSign.isNull("certificate") ? null : jsonSign.getString("certificate");


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getSign(int index) {
            String ret = null;
            // A negative or out-of-range index returns null instead of throwing.
            if (signedVals != null && signedVals.size() > index && index >= 0) {
                ret = signedVals.get(index);
            }
            return ret;
        }

        public String getHash(int index) {
            String ret = null;
            if (hashedVals != null && hashedVals.size() > index && index >= 0) {
                ret = hashedVals.get(index);
            }
            return ret;
        }

        public String getHashAlgorithm() {

            return hashAlg;
        }

        public String getrValue() {

            return rValue;
        }

        public String getCert() {

            return cert;
        }
    }
}
