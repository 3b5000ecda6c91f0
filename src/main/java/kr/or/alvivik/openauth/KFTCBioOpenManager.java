/*
 * Handles a host app's requests to register, authenticate or deregister a PIN, pattern or
 * fingerprint credential, make a one-time token or read device data, answering each once through a
 * static listener. Requests check fixed-length codes and read the stored E_NIDCN row, then either
 * derive a key from the PIN directly or wait on a Handler that the finger or pattern activity
 * calls. Registration stores a new RSA private key encrypted under a double SHA-256 of the user
 * value plus a 16-byte random, then runs MsgProcessConnect and MsgProcessReg. Authentication
 * fetches nonceS in parallel while processOpenAuth polls for it before signing. getInstance must
 * run first.
 */
package kr.or.alvivik.openauth;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.alvivik.mobile.authenticator.AuthenticatorBuilder;
import org.alvivik.mobile.authenticator.fingerprint.FingerManager;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * 라이브러리 진입 매니저
 * 은행앱이 인증 요청 시 라이브러리의 기능중 하나를 사용하기 위한 접근 클래스
 * Singleton 패턴으로 동작
 */
public class KFTCBioOpenManager implements KFTCBioOpenConst {
    /**
     * Hex of the encoded RSA private key from the last genRsaKeyPair run. clearVariables nulls it
     * at the start of each reg, auth or dereg request, and processOpenAuth waits for it to become
     * non-null when NEED_KEY is Y.
     */
    public String privateKey;
    /**
     * Hex of the matching public key. On API levels above M it is instead taken from
     * KFTCBioOpenFingerActivity.getPubkey() during fingerprint registration. processOpenReg and
     * processOpenAuth copy it into the request bundle.
     */
    public String publicKey;
    /**
     * Written from the MsgProcessConnect callback in reqBioOpenAuth on another thread.
     * processOpenAuth polls it every 50 ms and gives up after about 5 seconds.
     */
    public String nonceS;
    /**
     * Only reachable through the static getter and setter below.
     */
    private static MsgController msgController = null;
    /**
     * One-shot result receiver shared by all requests. Each public request method overwrites it,
     * and completeListener nulls it before calling it, so a second result for the same request is
     * only logged.
     */
    private static OnCompleteListener listener;
    private static Handler connectHandler;
    /**
     * Set on every getInstance call and used by all database, device-ID and activity-start calls.
     * Before the first getInstance it is null, and the database helpers throw KFTCBioOpenException
     * with "Context is null".
     */
    private static Context mContext = null;
    private static String sessionId;
    /**
     * Handler given to KFTCBioOpenFingerActivity or KFTCBioOpenPatternActivity to receive their
     * result. Each flow builds a fresh one whose closure holds that request's reqData and codes.
     */
    private static Handler openActivityHandler;
    private static FingerManager fingerManager;

    static {
        // Runs once when the class loads. If the native library ariacbc cannot be loaded,
        // UnsatisfiedLinkError is thrown here and later uses of the class fail.
        System.loadLibrary("ariacbc");
    }

    /**
     * 저장된 ENIDCN 으로 OTP 를 생성하여 전달
     */
    public void getBioOpenOTP(Bundle reqData, OnCompleteListener listener) {
        // Derives the token with no user check. The stored E_NIDCN for the site/service/tech
        // triple is AES-decrypted with the context-based key and passed to generateOTP with the
        // TRID and length argument 8. Errors map to the codes named in the debug text: -4001 bad
        // parameter, -4101 database read, -4002 nothing stored, -4203 decryption, -4207 token
        // generation, and -4999 for the device ID or anything unexpected.
        try {

            KFTCBioOpenDebug.print("[getBioOpenOTP] Start");
            // Must be set before any validation, because sendErrorCode reaches the caller only
            // through this static listener.
            this.listener = listener;
            Bundle sendData = new Bundle();
            String otp = null;
            Set<String> keys = reqData.keySet();
            for (String key : keys) {
                Object value = reqData.get(key);
                KFTCBioOpenDebug.print("[receivedData] " + key + " [" + value + "]");
            }

            String siteCode = reqData.getString("DATA_KEY_SITE_CODE");
            String svcCode = reqData.getString("DATA_KEY_SVC_CODE");
            String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
            String trid = reqData.getString("DATA_KEY_TRID");
            String deviceId = reqData.getString("DATA_KEY_DEVICE_ID");

            // The null test runs before length(), so a missing key gives -4001 rather than a
            // NullPointerException. Example: "12345" passes; "1234" or "123456" fails.
            if ("".equals(siteCode) || siteCode == null || siteCode.length() != 5) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : Invalid Parameter(DATA_KEY_SITE_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            if ("".equals(svcCode) || svcCode == null || svcCode.length() != 3) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : Invalid Parameter(DATA_KEY_SVC_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            if ("".equals(authTechCode) || authTechCode == null || authTechCode.length() != 3) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : Invalid Parameter(DATA_KEY_AUTH_TECH_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            // TRID must be exactly 21 characters. It is also the input that generateOTP combines
            // with the decrypted value below.
            if ("".equals(trid) || trid == null || trid.length() != 21) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : Invalid Parameter(DATA_KEY_TRID is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            // Add - DATA_KEY_DEVICE_ID Value Setting at Bundle
            try {
                // The caller's device ID is written back unchanged, or one is computed, so the
                // caller's own Bundle gains DATA_KEY_DEVICE_ID. If a device ID cannot be computed,
                // the request ends with -4999.
                if (deviceId == null) {
                    reqData.putString("DATA_KEY_DEVICE_ID", KFTCBioOpenDeviceInfo.getDeviceId(mContext));
                } else {
                    reqData.putString("DATA_KEY_DEVICE_ID", deviceId);
                }
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error :  Device Id Create Fail");
                sendErrorCode(mContext, -4999);
                return;
            }

            // readDBColumn returns null when no row matches. Otherwise it returns a Cursor already
            // moved to the first row, so the getString calls below read the first match.
            Cursor dbCursor = null;
            try {
                dbCursor = readDBColumn(mContext, siteCode, svcCode, authTechCode);
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : " + e.getMessage());
                sendErrorCode(mContext, -4101);
                return;
            }

            if (dbCursor == null) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : ENIDCN is not saved");
                sendErrorCode(mContext, -4002);
                return;
            }
            String eNidcn = dbCursor.getString(dbCursor.getColumnIndex("E_NIDCN"));
            int errorCount = dbCursor.getInt(dbCursor.getColumnIndex("ERR_CNT"));

            // A row with a null E_NIDCN is reported the same way as no row at all, -4002.
            if (eNidcn == null) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : ENIDCN is not saved");
                sendErrorCode(mContext, -4002);
                return;
            }

            String nidcn = null;
            try {
                // hexDecode turns the stored hex back into bytes, aesDecrypt uses the
                // context-based key, and new String decodes with the platform default charset. Any
                // Throwable here, including malformed hex, becomes -4203.
                nidcn = new String(KFTCBioOpenCrypto.aesDecrypt(mContext, KFTCBioOpenUtil.hexDecode(eNidcn)));
            } catch (Throwable e) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : Decrypt Fail");
                sendErrorCode(mContext, -4203);
                return;
            }

            try {
                otp = KFTCBioOpenCrypto.generateOTP(nidcn, trid, 8);
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[getBioOpenOTP] Error : Revoke AuthToken Generate Fail");
                sendErrorCode(mContext, -4207);
                return;
            }
            // The success bundle carries the token and the fixed DATA_KEY_VERSION string that
            // every successful reply in this class includes. Code 0000 marks success.
            sendData.putString("DATA_KEY_AUTH_TOKEN", otp);
            sendData.putString("DATA_KEY_VERSION", "0107");

            completeListener("0000", sendData);
        } catch (Exception e) {
            KFTCBioOpenDebug.print("[getBioOpenOTP] Error : " + e.getMessage());
            sendErrorCode(mContext, -4999);
        }
    }

    /**
     * UI 패턴 등록 및 인증 객체 설정
     * @param activity
     * @param handler
     * @param siteCode
     * @param svcCode
     * @param builder
     */
    public void setPatternView(FragmentActivity activity, Handler handler, String siteCode, String svcCode, AuthenticatorBuilder builder) {
        // Stores the activity, UI handler and builder through KFTCBioOpenPatternActivity's static
        // setters, then calls patternInit with the site and service codes. The pattern flows later
        // started by the reg, auth and dereg requests go through the same class.
        KFTCBioOpenPatternActivity.setActivity(activity);
        KFTCBioOpenPatternActivity.setUiHandler(handler);
        KFTCBioOpenPatternActivity.setAuthenticatorBuilder(builder);
        KFTCBioOpenPatternActivity.patternInit(siteCode, svcCode);
    }

    /**
     * KFTCBioOpenManager 인스턴스 반환 및 초기화
     * Android M 이하에서는 보안 프로바이더를 추가한다.
     * @param context
     * @return
     */
    public static KFTCBioOpenManager getInstance(Context context) {

        // Every call replaces the static context, so requests still running use the latest
        // caller's context. On API 23 and below a BouncyCastleProvider is inserted.
        // insertProviderAt adds nothing when a provider with that name is already installed, so
        // repeated calls leave one copy. The provider list is logged before and after the
        // insertion.
        mContext = context;
        //java security 정보 확인
        int length = Security.getProviders().length;
        for (int i = 0; i < length; i++) {
            KFTCBioOpenDebug.print("[Java Security] " + "Provider[" + i + "] " + Security.getProviders()[i].toString());
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Security.insertProviderAt(new BouncyCastleProvider(), 0);
        }

        //java security 정보 확인
        length = Security.getProviders().length;
        for (int i = 0; i < length; i++) {
            KFTCBioOpenDebug.print("[Java Security] " + "Provider[" + i + "] " + Security.getProviders()[i].toString());
        }
        return Singleton.instance;
    }

    /**
     * 패턴 인증 객체 설정
     * @param activity
     * @param handler
     * @param siteCode
     * @param svcCode
     * @param patternDotCnt
     * @param isPathVisible
     * @param pathColor
     * @param pathSize
     */
    public void setPatternView(FragmentActivity activity, Handler handler, String siteCode, String svcCode, int patternDotCnt, boolean isPathVisible, String pathColor, int pathSize) {
        // Combines the caller's path visibility, the error-path visibility from resources, the dot
        // count as the third setNodePolicy argument, and the parsed color and width.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and that
        // exception reaches the caller.
        AuthenticatorBuilder builder = new AuthenticatorBuilder();
        builder.setPathVisible(isPathVisible)
                .setErrPathVisible(mContext.getResources().getBoolean(R.bool.kftc_pattern_err_path_visible))
                .setNodePolicy(3, 3, patternDotCnt)
                .setLineUI(Color.parseColor(pathColor), pathSize);
        setPatternView(activity, handler, siteCode, svcCode, builder);
    }

    /**
     * 리소스에 정의된 경로 색상과 두께로 패턴 인증 객체 설정
     * @param activity
     * @param handler
     * @param siteCode
     * @param svcCode
     * @param patternDotCnt
     * @param isPathVisible
     */
    public void setPatternView(FragmentActivity activity, Handler handler, String siteCode, String svcCode, int patternDotCnt, boolean isPathVisible) {
        // The resource color is masked with 0xffffff to drop alpha and formatted as six hex
        // digits. For example, 0xFF3366CC becomes "#3366CC", which parseColor reads back as
        // opaque, so any alpha set in the resource is lost.
        setPatternView(activity, handler, siteCode, svcCode, patternDotCnt, isPathVisible,
                String.format("#%06X", Integer.valueOf(mContext.getResources().getColor(R.color.kftc_pattern_path_color) & 0xffffff)),
                mContext.getResources().getInteger(R.integer.kftc_pattern_path_width));
    }

    /**
     * 휴대폰의 디바이스 ID, 지문 등록 갯수, 패턴 등록 갯수와 등록된 보안 매체 정보 반환
     *
     * @param listener :  OnCompleteListener를 구현한 은행앱의 오브젝트 (IN)
     */
    public void getOpenPhoneInfo(OnCompleteListener listener) {
        // An empty Bundle leaves the site and service codes null. The reply then lists the
        // available techs and the device ID, but not the registered ones.
        getOpenPhoneInfo(new Bundle(), listener);
    }

    /**
     * 보안매체 등록
     *
     * @param reqData  : 등록을 위해 요구되는 파라미터 (IN)
     * @param listener : OnCompleteListener 를 구현한 은행앱의 오브젝트 (IN)
     */
    public void reqBioOpenReg(Bundle reqData, OnCompleteListener listener) {
        // Checks the common codes, then routes by auth tech code: 100 and 117 to fingerRegProcess,
        // 116 and 124 to pinRegProcess, 121 and 122 to patternRegProcess. 117, 122 and 124 also
        // need DATA_KEY_CERT_TOKEN, and 116 and 124 need a 6-byte PIN; unknown codes get -4003.
        // The chosen flow replies later, asynchronously.
        try {
            KFTCBioOpenDebug.print("[reqBioOpenReg] Start ");

            this.listener = listener;
            // Clears leftover keys and nonceS from an earlier request, so the new registration
            // cannot pick up a stale private key.
            clearVariables();
            Set<String> keys = reqData.keySet();
            for (String key : keys) {
                Object value = reqData.get(key);
                KFTCBioOpenDebug.print("[receivedData] " + key + " [" + value + "]");
            }
            // DATA_KEY 값 가져오기(필수값 추출)
            String siteCode = reqData.getString("DATA_KEY_SITE_CODE");
            String svcCode = reqData.getString("DATA_KEY_SVC_CODE");
            String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
            String regWayCode = reqData.getString("DATA_KEY_REG_WAY_CODE");
            String trid = reqData.getString("DATA_KEY_TRID");
            String deviceId = reqData.getString("DATA_KEY_DEVICE_ID");

            byte[] pin = reqData.getByteArray("DATA_KEY_PIN");
            String certToken = reqData.getString("DATA_KEY_CERT_TOKEN");

            // parameter Check logic
            if ("".equals(siteCode) || siteCode == null || siteCode.length() != 5) {        // SITE_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_SITE_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            if ("".equals(svcCode) || svcCode == null || svcCode.length() != 3) {        // SVC_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_SVC_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            if ("".equals(authTechCode) || authTechCode == null || authTechCode.length() != 3) {    // AUTH_TECH_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_AUTH_TECH_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            // REG_WAY_CODE must be exactly 2 characters. Example: "01" passes, while "1" gives
            // -4001.
            if ("".equals(regWayCode) || regWayCode == null || regWayCode.length() != 2) {        // REG_WAY_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_REG_WAY_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            if ("".equals(trid) || trid == null || trid.length() != 21) {        // TRID Check
                KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_TRID is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            // Add - DATA_KEY_DEVICE_ID Value Setting at Bundle
            try {
                if (deviceId == null) {
                    reqData.putString("DATA_KEY_DEVICE_ID", KFTCBioOpenDeviceInfo.getDeviceId(mContext));
                } else {
                    reqData.putString("DATA_KEY_DEVICE_ID", deviceId);
                }
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[reqBioOpenReg] Error :  Device Id Create Fail");
                sendErrorCode(mContext, -4999);
                return;
            }

            // authTechCode has already been checked as a 3-character string, so these equals tests
            // only pick the flow. Each flow takes over replying, and this method returns right
            // after starting it.
            if (authTechCode != null) {
                if (authTechCode.equals("100")) {
                    fingerRegProcess(reqData);
                } else if (authTechCode.equals("116")) {
                    // The PIN arrives as a byte array and only its length is checked, which must
                    // be 6 bytes. A 4-byte or missing PIN gives -4001.
                    if ("".equals(pin) || pin == null || pin.length != 6) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_PIN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }
                    pinRegProcess(reqData);
                } else if (authTechCode.equals("124")) {
                    if ("".equals(pin) || pin == null || pin.length != 6) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_PIN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }

                    // Code 124 combines the PIN check above with a required non-empty
                    // DATA_KEY_CERT_TOKEN.
                    if ("".equals(certToken) || certToken == null) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_CERT_TOKEN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }
                    pinRegProcess(reqData);
                } else if (authTechCode.equals("121")) {
                    patternRegProcess(reqData);
                } else if (authTechCode.equals("117")) {
                    if ("".equals(certToken) || certToken == null) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_CERT_TOKEN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }
                    fingerRegProcess(reqData);
                } else if (authTechCode.equals("122")) {
                    if ("".equals(certToken) || certToken == null) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_CERT_TOKEN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }
                    patternRegProcess(reqData);
                } else {
                    KFTCBioOpenDebug.print("[reqBioOpenReg] Error :  Invalid Auth Tech Code");
                    sendErrorCode(mContext, -4003);
                    return;
                }

            } else {
                fingerRegProcess(reqData);
            }
        } catch (Exception e) {
            // Exceptions thrown synchronously by validation or while starting a flow become -4999.
            // Failures inside later callbacks report their own codes.
            KFTCBioOpenDebug.print("[reqBioOpenReg] Error : " + e.getMessage());
            sendErrorCode(mContext, -4999);
        }
    }


    /**
     * PIN 보안매체 등록
     * @param reqData
     */
    private void pinRegProcess(final Bundle reqData) {
        // Runs only once the RSA pair exists. genRsaKeyPair sets privateKey and publicKey before
        // posting to this Handler, which is why the callback can read the field. The Handler binds
        // to the calling thread's Looper, so on a thread without one its constructor throws.
        String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
        final byte[] pinValue = reqData.getByteArray("DATA_KEY_PIN");
        genRsaKeyPair(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle recvData = msg.getData();
                Cipher decryptCipher;
                try {
                    // 랜덤값 16byte를 생성하여 PIN 값 뒤에 붙인다.
                    byte[] randomValue = saveRandomValue(authTechCode);
                    // A fresh 16-byte random was just written to the database under this tech
                    // code, and authentication reads it back and appends it in the same place.
                    // Example: 6 PIN bytes plus 16 random bytes give a 22-byte input, hashed twice
                    // to 32 bytes, whose 64-character hex becomes VALID_TOKEN.
                    byte[] pinWithRandomValue = new byte[pinValue.length + randomValue.length];

                    System.arraycopy(pinValue, 0, pinWithRandomValue, 0, pinValue.length);
                    System.arraycopy(randomValue, 0, pinWithRandomValue, pinValue.length, randomValue.length);

                    // PIN 값과 랜덤값을 붙인 것을 2번 해쉬하여 VALID TOKEN 으로 사용한다.
                    reqData.putString("DATA_KEY_VALID_TOKEN", KFTCBioOpenUtil.hexEncode(
                            KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(pinWithRandomValue))));

                    // 개인키 암호화 후 DB 저장
                    savePrivKeyWithEnc(authTechCode,
                            KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(pinWithRandomValue)), privateKey);
                } catch (Exception e) {
                    // If the random or the encrypted key cannot be stored, registration ends with
                    // -4203 before any server contact.
                    KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Priv Key save fail");
                    sendErrorCode(mContext, -4203);
                    return false;
                }

                try {
                    // Builds an RSA decrypt cipher from the hex private key. processOpenReg uses
                    // it to open the E_NIDCN that the server returns encrypted to the public key.
                    // The generated token goes to the server in DATA_KEY_REG_TOKEN.
                    decryptCipher = KFTCBioOpenCrypto.getRsaDecryptCipher(KFTCBioOpenUtil.hexDecode(privateKey));
                    String regToken = KFTCBioOpenCrypto.generateRegToken();
                    reqData.putString("DATA_KEY_REG_TOKEN", regToken);
                } catch (Exception e) {
                    KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Creating Cipher Object Fail");
                    sendErrorCode(mContext, -4203);
                    return false;
                }
                // Hands off to the two-step server exchange, which sends the registration reply.
                processOpenReg(reqData, decryptCipher);
                return false;
            }
        }));
    }

    /**
     * 보안매체 인증
     *
     * @param reqData  : 인증을 위해 요구되는 파라미터
     * @param listener : OnCompleteListener 를 구현한 은행앱의 오브젝트
     */
    public void reqBioOpenAuth(final Bundle reqData, OnCompleteListener listener) {
        // Validation adds AUTH_TYPE 1, 2 or 3, limits 117, 122 and 124 to types 1 and 2, and
        // requires NEED_KEY and TRAN_EXIST. Once the stored row passes the five-failure limit,
        // nonceS is fetched in parallel and a new key pair is optionally made. The credential is
        // then checked from the PIN at once, or by the pattern or finger activity. Signing and the
        // server call run in processOpenAuth on a pool thread.
        try {
            KFTCBioOpenDebug.print("[reqBioOpenAuth] Start");

            this.listener = listener;
            // Clearing privateKey and nonceS here makes processOpenAuth wait for this request's
            // values instead of reusing old ones.
            clearVariables();
            Set<String> keys = reqData.keySet();
            for (String key : keys) {
                Object value = reqData.get(key);
                KFTCBioOpenDebug.print("[receivedData] " + key + " [" + value + "]");
            }

            // DATA_KEY 값 가져오기(필수값 추출)
            String siteCode = reqData.getString("DATA_KEY_SITE_CODE");
            String svcCode = reqData.getString("DATA_KEY_SVC_CODE");
            String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
            String needKey = reqData.getString("DATA_KEY_NEED_KEY");
            String trid = reqData.getString("DATA_KEY_TRID");
            String authType = reqData.getString("DATA_KEY_AUTH_TYPE");
            String tranExist = reqData.getString("DATA_KEY_TRAN_EXIST");
            String tranHash = reqData.getString("DATA_KEY_TRAN_HASH");
            byte[] pin = reqData.getByteArray("DATA_KEY_PIN");
            String deviceId = reqData.getString("DATA_KEY_DEVICE_ID");

            if ("".equals(siteCode) || siteCode == null || siteCode.length() != 5) {        // SITE_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_SITE_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }
            if ("".equals(svcCode) || svcCode == null || svcCode.length() != 3) {        // SVC_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_SVC_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }
            if ("".equals(authTechCode) || authTechCode == null || authTechCode.length() != 3) {    // AUTH_TECH_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_AUTH_TECH_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }
            if ("".equals(needKey) || needKey == null) {        //NEED_KEY Check
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_NEED_KEY is null)");
                sendErrorCode(mContext, -4001);
                return;
            }
            if ("".equals(trid) || trid == null || trid.length() != 21) {    //TRID Check
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_TRID is null)");
                sendErrorCode(mContext, -4001);
                return;
            }
            // AUTH_TYPE selects the signed text in makeSignData. It also decides whether
            // processOpenAuth replies before the MsgProcessAuth exchange (type 1) or after it
            // (types 2 and 3).
            if ("".equals(authType) || authType == null) {        // AUTH_TYPE Check
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_AUTH_TYPE is null)");
                sendErrorCode(mContext, -4001);
                return;
            } else if (!authType.equals("1")
                    && !authType.equals("2")
                    && !authType.equals("3")) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_AUTH_TYPE is not 1,2,3)");
                sendErrorCode(mContext, -4001);
                return;
            } else if ((authTechCode.equals("117") ||
                    authTechCode.equals("122") ||
                    authTechCode.equals("124")) &&
                    authType.equals("3")) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(117,122,124 only support mode1,2)");
                sendErrorCode(mContext, -4001);
                return;
            }
            // TRAN_EXIST only has to be non-empty. DATA_KEY_TRAN_HASH, when given, is appended to
            // the signed text for types 2 and 3.
            if ("".equals(tranExist) || tranExist == null) {    // TRAN_EXIST Check
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Invalid Parameter(DATA_KEY_TRAN_EXIST is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            // Add - DATA_KEY_DEVICE_ID Value Setting at Bundle
            try {
                if (deviceId == null) {
                    reqData.putString("DATA_KEY_DEVICE_ID", KFTCBioOpenDeviceInfo.getDeviceId(mContext));
                } else {
                    reqData.putString("DATA_KEY_DEVICE_ID", deviceId);
                }
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Device Id Create Fail");
                sendErrorCode(mContext, -4999);
                return;
            }
            Cursor dbCursor = null;
            try {
                dbCursor = readDBColumn(mContext, siteCode, svcCode, authTechCode);
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : " + e.getMessage());
                sendErrorCode(mContext, -4101);
                return;
            }

            if (dbCursor == null) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : ENIDCN is not saved");
                sendErrorCode(mContext, -4002);
                return;
            }

            String eNidcn = dbCursor.getString(dbCursor.getColumnIndex("E_NIDCN"));
            int errCnt = dbCursor.getInt(dbCursor.getColumnIndex("ERR_CNT"));
            // The row's _id is captured so that failed attempts can be written back with
            // updateErrCnt, including from the later Handler callbacks that close over it.
            int table_id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
            KFTCBioOpenDebug.print("[reqBioOpenAuth] Error Count : " + errCnt);
            if (eNidcn == null) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : ENIDCN is not saved");
                sendErrorCode(mContext, -4002);
                return;
            }

            // Five stored failures lock the credential. The request ends with -4303 before any
            // server contact or user prompt.
            if (errCnt >= 5) {
                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Error Count is Exceed");
                sendErrorCode(mContext, -4303);
                return;
            }

            if (authTechCode.equals("122") ||
                    authTechCode.equals("124")) {
                if (authType.equals("1")) {
                    if (errCnt >= 5) {
                        KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Error Count is Exceed");
                        sendErrorCode(mContext, -4303);
                        return;
                    }
                }
            } else {
                if (errCnt >= 5) {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Error Count is Exceed");
                    sendErrorCode(mContext, -4303);
                    return;
                }
            }

            // The encrypted value and a client nonce travel in reqData to MsgProcessConnect. The
            // same Bundle later reaches processOpenAuth and MsgProcessAuth, which read eNIDCN from
            // it.
            reqData.putString("eNIDCN", eNidcn);
            reqData.putString("nonceC", KFTCBioOpenCrypto.generateNonceC());
            // Only the nonceS field is set here, and processOpenAuth polls for it. There is no
            // fixed order between this callback and the user finishing the prompt. A null bundle
            // gives -4402.
            MsgProcessConnect connThread = new MsgProcessConnect(mContext, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    KFTCBioOpenDebug.print("MsgProcessConnect");
                    Bundle recvData = msg.getData();
                    if (recvData != null) {
                        nonceS = recvData.getString("nonceS");
                        KFTCBioOpenDebug.print("nonceS : " + nonceS);
                    } else {
                        KFTCBioOpenDebug.print("[MsgProcessConnect] Error : Message is null");
                        sendErrorCode(mContext, -4402);
                    }
                    return false;
                }
            });

            // Runs on THREAD_POOL_EXECUTOR rather than through execute(), whose serial executor
            // would queue it behind other AsyncTasks such as key generation. This way the nonce
            // exchange proceeds while the user enters the credential.
            connThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);

            if ("Y".equals(needKey)) {
                // With NEED_KEY Y a fresh pair is generated. The Handler does nothing, because
                // genRsaKeyPair itself fills privateKey and publicKey, which processOpenAuth waits
                // for (up to 200 × 50 ms).
                genRsaKeyPair(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Bundle recvData = msg.getData();
                        return false;
                    }
                }));
            }

            // Codes 100 and 117 fall to the fingerprint branch at the end. 116 and 124 are checked
            // at once from the PIN, 121 and 122 go through the pattern activity, and anything else
            // gets -4003.
            if (authTechCode != null && !authTechCode.equals("100") && !authTechCode.equals("117")) {
                if (authTechCode.equals("116")) {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Start Pin Auth.");

                    // Code 116 requires exactly 6 PIN bytes, while the 124 branch below only
                    // requires a PIN to be present.
                    if ("".equals(pin) || pin == null) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_PIN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    } else if (pin.length != 6) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_PIN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }
                    // The key is recomputed exactly as at registration: PIN plus the stored
                    // random, hashed twice with SHA-256. A different PIN gives a different hash
                    // and so a different AES key for the stored private key. Any throw from
                    // reading, decrypting, parsing or initSign lands in the catch as a failed
                    // attempt.
                    try {
                        // 저장된 랜덤값을 PIN 값 뒤에 붙인다.
                        byte[] randomValue = readRandomValue(authTechCode);
                        byte[] pinWithRandomValue = new byte[pin.length + randomValue.length];

                        System.arraycopy(pin, 0, pinWithRandomValue, 0, pin.length);
                        System.arraycopy(randomValue, 0, pinWithRandomValue, pin.length, randomValue.length);

                        // PIN 값과 랜덤값을 붙인 것을 2번 해쉬한다.
                        byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(pinWithRandomValue));

                        // 해쉬값으로 DB의 개인키를 복호화한다.
                        byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);
                        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                        Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                        signature.initSign(privateKey);
                        // processOpenAuth sleeps while polling for nonceS and the key, so it runs
                        // on the thread pool to keep the calling thread free. The listener is then
                        // called from that pool thread.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> processOpenAuth(reqData, signature));
                        return;
                    } catch (Throwable e) {
                        try {
                            // Each failure raises the stored count, and on reaching 5 the
                            // encrypted private key is deleted too. Example: errCnt 4 writes 5,
                            // deletes the key and replies -4301 with "5". The next request then
                            // stops at the limit check with -4303.
                            updateErrCnt(mContext, table_id, errCnt + 1);
                            if (errCnt + 1 >= 5) {
                                KFTCBioOpenDBManager.delEncPrivKey(mContext, authTechCode);
                            }
                            KFTCBioOpenDebug.print("[reqBioOpenAuth] Pin Auth Fail");
                            sendErrorCode(mContext, -4301, Integer.toString(errCnt + 1));
                            return;
                        } catch (KFTCBioOpenException e1) {
                            // If the count cannot be written, the attempt is reported as -4399
                            // without a count.
                            KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pin     Error");
                            sendErrorCode(mContext, -4399);
                            return;
                        }
                    }
                } else if (authTechCode.equals("124")) {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Start Pin Auth.");

                    if ("".equals(pin) || pin == null) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_PIN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }
                    try {
                        // 저장된 랜덤값을 PIN 값 뒤에 붙인다.
                        byte[] randomValue = readRandomValue(authTechCode);
                        byte[] pinWithRandomValue = new byte[pin.length + randomValue.length];

                        System.arraycopy(pin, 0, pinWithRandomValue, 0, pin.length);
                        System.arraycopy(randomValue, 0, pinWithRandomValue, pin.length, randomValue.length);

                        // PIN 값과 랜덤값을 붙인 것을 2번 해쉬한다.
                        byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(pinWithRandomValue));

                        // For AUTH_TYPE 2, the 64-character hex of the derived hash travels in
                        // reqData as DATA_KEY_CERT_AUTH_INFO. It is set before decryption, so it
                        // is present whenever signing proceeds.
                        if (authType.equals("2")) {
                            reqData.putString("DATA_KEY_CERT_AUTH_INFO", KFTCBioOpenUtil.hexEncode(hashValue));
                        }
                        byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);

                        KFTCBioOpenDebug.print("[reqBioOpenAuth] prvKeyBytes : " + prvKeyBytes.length);
                        KFTCBioOpenDebug.print("[reqBioOpenAuth] prvKeyBytes : " + KFTCBioOpenUtil.hexEncode(prvKeyBytes));
                        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                        KFTCBioOpenDebug.print("privateKey.getFormat() : " + privateKey.getFormat());
                        Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                        signature.initSign(privateKey);

                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> processOpenAuth(reqData, signature));
                        return;
                    } catch (Throwable e) {
                        try {
                            updateErrCnt(mContext, table_id, errCnt + 1);
                            if (errCnt + 1 >= 5) {
                                KFTCBioOpenDBManager.delEncPrivKey(mContext, authTechCode);
                            }
                            KFTCBioOpenDebug.print("[reqBioOpenAuth] Pin Auth Fail");
                            sendErrorCode(mContext, -4301, Integer.toString(errCnt + 1));
                            return;
                        } catch (KFTCBioOpenException e1) {
                            KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pin     Error");
                            sendErrorCode(mContext, -4399);
                            return;
                        }
                    }
                } else if (authTechCode.equals("121")) {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Start Pattern Auth.");
                    // The Handler is stored both in openActivityHandler and in the pattern
                    // activity, which later sends resultCode and resultData. Non-000 codes are
                    // mapped by KFTCBioOpenErrorCode.convertFingerError. A missing resultCode
                    // throws inside the first try and becomes -4399.
                    KFTCBioOpenPatternActivity.setOpenActivityHandler(openActivityHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Bundle returnMsg;
                            try {
                                returnMsg = msg.getData();
                                String resultCode = returnMsg.getString("resultCode");
                                if (!resultCode.equals("000")) {
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                                    sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                                    return false;
                                }
                            } catch (Throwable e) {
                                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Error");
                                sendErrorCode(mContext, -4399);
                                return false;
                            }
                            try {
                                // The pattern bytes take the place of the PIN in the same
                                // derivation. Registration and authentication must therefore
                                // produce identical resultData for the same pattern.
                                byte[] patternValue = returnMsg.getByteArray("resultData");
                                KFTCBioOpenDebug.print("resultData : " + KFTCBioOpenUtil.hexEncode(patternValue));

                                // 저장된 랜덤값을 PATTERN 값 뒤에 붙인다.
                                byte[] randomValue = readRandomValue(authTechCode);
                                byte[] patternWithRandomValue = new byte[patternValue.length + randomValue.length];

                                System.arraycopy(patternValue, 0, patternWithRandomValue, 0, patternValue.length);
                                System.arraycopy(randomValue, 0, patternWithRandomValue, patternValue.length, randomValue.length);

                                // PATTERN 값과 랜덤값을 붙인 것을 2번 해쉬한다.
                                byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(patternWithRandomValue));

                                if (authType.equals("2")) {
                                    reqData.putString("DATA_KEY_CERT_AUTH_INFO", KFTCBioOpenUtil.hexEncode(hashValue));
                                }
                                byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);
                                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                                PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                                Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                                signature.initSign(privateKey);
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> processOpenAuth(reqData, signature));
                                return false;
                            } catch (Throwable e) {
                                try {
                                    // Uses the same failure accounting as the PIN path, with
                                    // errCnt and table_id captured when the request started, so
                                    // the value written is based on that snapshot.
                                    updateErrCnt(mContext, table_id, errCnt + 1);
                                    if (errCnt + 1 >= 5) {
                                        KFTCBioOpenDBManager.delEncPrivKey(mContext, authTechCode);
                                    }
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Pattern Auth Fail");
                                    sendErrorCode(mContext, -4301, Integer.toString(errCnt + 1));
                                    return false;
                                } catch (KFTCBioOpenException e1) {
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Error");
                                    sendErrorCode(mContext, -4399);
                                    return false;
                                } catch (Throwable e1) {
                                    // 아래 공통 오류 처리로 진행
                                }
                            }
                            // Reached only when writing the failure count throws something other
                            // than KFTCBioOpenException; it is reported as -4399.
                            KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Error");
                            sendErrorCode(mContext, -4399);
                            return false;
                        }
                    }));
                    // setReqData hands over the request bundle, then patternAuth launches the
                    // pattern screen with mContext. The Handler above receives its result.
                    KFTCBioOpenPatternActivity.setReqData(reqData);
                    KFTCBioOpenPatternActivity.patternAuth(mContext);
                } else if (authTechCode.equals("122")) {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Start Pattern Auth.");
                    KFTCBioOpenPatternActivity.setOpenActivityHandler(openActivityHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Bundle returnMsg;
                            try {
                                returnMsg = msg.getData();
                                String resultCode = returnMsg.getString("resultCode");
                                if (!resultCode.equals("000")) {
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                                    sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                                    return false;
                                }
                            } catch (Throwable e) {
                                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Pattern Error");
                                sendErrorCode(mContext, -4399);
                                return false;
                            }
                            try {
                                byte[] patternValue = returnMsg.getByteArray("resultData");
                                KFTCBioOpenDebug.print("resultData : " + KFTCBioOpenUtil.hexEncode(patternValue));

                                // 저장된 랜덤값을 PATTERN 값 뒤에 붙인다.
                                byte[] randomValue = readRandomValue(authTechCode);
                                byte[] patternWithRandomValue = new byte[patternValue.length + randomValue.length];

                                System.arraycopy(patternValue, 0, patternWithRandomValue, 0, patternValue.length);
                                System.arraycopy(randomValue, 0, patternWithRandomValue, patternValue.length, randomValue.length);

                                // PATTERN 값과 랜덤값을 붙인 것을 2번 해쉬한다.
                                byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(patternWithRandomValue));
                                if (authType.equals("2")) {
                                    reqData.putString("DATA_KEY_CERT_AUTH_INFO", KFTCBioOpenUtil.hexEncode(hashValue));
                                }
                                byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);

                                KFTCBioOpenDebug.print("[reqBioOpenAuth] prvKeyBytes : " + prvKeyBytes.length);
                                KFTCBioOpenDebug.print("[reqBioOpenAuth] prvKeyBytes : " + KFTCBioOpenUtil.hexEncode(prvKeyBytes));
                                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                                PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                                KFTCBioOpenDebug.print("privateKey.getFormat() : " + privateKey.getFormat());
                                Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                                signature.initSign(privateKey);
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> processOpenAuth(reqData, signature));
                                // After queueing the signing work, this branch also calls
                                // clearActivityHandler, which the 121 branch does not.
                                KFTCBioOpenPatternActivity.clearActivityHandler();
                                return false;
                            } catch (Throwable e) {
                                try {
                                    updateErrCnt(mContext, table_id, errCnt + 1);
                                    if (errCnt + 1 >= 5) {
                                        KFTCBioOpenDBManager.delEncPrivKey(mContext, authTechCode);
                                    }
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Pattern Auth Fail");
                                    sendErrorCode(mContext, -4301, Integer.toString(errCnt + 1));
                                    return false;
                                } catch (KFTCBioOpenException e1) {
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Error");
                                    sendErrorCode(mContext, -4399);
                                    return false;
                                } catch (Throwable e1) {
                                    // 아래 공통 오류 처리로 진행
                                }
                            }
                            KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : Pattern Error");
                            sendErrorCode(mContext, -4399);
                            return false;
                        }
                    }));
                    KFTCBioOpenPatternActivity.setReqData(reqData);
                    KFTCBioOpenPatternActivity.patternAuth(mContext);
                } else {
                    KFTCBioOpenDebug.print("[reqBioOpenReg] Error :  Invalid Auth Tech Code");
                    sendErrorCode(mContext, -4003);
                    return;
                }
            } else {
                // Fingerprint handling depends on the API level. On API 23 and below, the activity
                // returns an authToken string that is turned into the key like a PIN. Above that,
                // the activity passes a ready Signature in msg.obj.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Start Finger Auth(M)");

                    openActivityHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // The finger screen is closed first, whatever the outcome.
                            KFTCBioOpenFingerActivity.finishActivity();
                            try {
                                Bundle returnMsg = msg.getData();
                                String resultCode = returnMsg.getString("resultCode");
                                if (resultCode.equals("000")) {
                                    try {
                                        String authToken = returnMsg.getString("authToken");
                                        // getBytes uses the platform default charset. Registration
                                        // converts authToken the same way, so both must match for
                                        // the derived key to match.
                                        byte[] fingerValue = authToken.getBytes();
                                        KFTCBioOpenDebug.print("resultData : " + KFTCBioOpenUtil.hexEncode(fingerValue));

                                        // 저장된 랜덤값을 FINGER 값 뒤에 붙인다.
                                        byte[] randomValue = readRandomValue(authTechCode);
                                        byte[] fingerWithRandomValue = new byte[fingerValue.length + randomValue.length];

                                        System.arraycopy(fingerValue, 0, fingerWithRandomValue, 0, fingerValue.length);
                                        System.arraycopy(randomValue, 0, fingerWithRandomValue, fingerValue.length, randomValue.length);

                                        // FINGER 값과 랜덤값을 붙인 것을 2번 해쉬한다.
                                        byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(fingerWithRandomValue));

                                        if (authType.equals("2")) {
                                            reqData.putString("DATA_KEY_CERT_AUTH_INFO", KFTCBioOpenUtil.hexEncode(hashValue));
                                        }
                                        byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);
                                        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                                        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                                        Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                                        signature.initSign(privateKey);
                                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> processOpenAuth(reqData, signature));
                                    } catch (Throwable e) {
                                        // Failures here reply -4301 but leave ERR_CNT unchanged,
                                        // unlike the PIN and pattern paths.
                                        KFTCBioOpenDebug.print("[reqBioOpenAuth] Finger Auth Fail");
                                        sendErrorCode(mContext, -4301);
                                    }

                                } else {
                                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Finger Authenticator Error");
                                    sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                                }
                            } catch (Throwable e) {
                                KFTCBioOpenDebug.print("[reqBioOpenAuth] Finger Auth Unknown");
                                sendErrorCode(mContext, -4399);
                            }
                            return false;
                        }
                    });
                }else {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Start Finger Auth.");
                    openActivityHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            KFTCBioOpenFingerActivity.finishActivity();
                            final Bundle returnMsg = msg.getData();
                            String resultCode = returnMsg.getString("resultCode");
                            if (resultCode.equals("000")) {
                                String authToken = returnMsg.getString("authToken");

                                // No local key derivation happens on this path. The Signature
                                // prepared by KFTCBioOpenFingerActivity is used as is.
                                Signature signature = (Signature) msg.obj;
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> processOpenAuth(reqData, signature));

                            } else {
                                KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Fingerprint Authenticator Error");
                                sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                            }
                            return false;
                        }
                    });
                }
                // Both fingerprint branches share this launch: the chosen Handler and reqData go
                // to the activity's setters before it starts. FLAG_ACTIVITY_NEW_TASK is required
                // because Android refuses to start an activity from a non-Activity context without
                // it, and mContext may be one.
                KFTCBioOpenFingerActivity.setOpenActivityHandler(openActivityHandler);
                KFTCBioOpenFingerActivity.setReqData(reqData);
                Intent intent = new Intent(mContext, KFTCBioOpenFingerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Marks this launch as AUTH, whereas fingerRegProcess sends REG to the same
                // activity.
                intent.putExtra("DATA_KEY_BIZ_CODE", "AUTH");
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            KFTCBioOpenDebug.print("[reqBioOpenAuth] Error : " + e.getMessage());
            sendErrorCode(mContext, -4999);
            return;
        }
    }

    /**
     * 보안매체를 서버에서 삭제 및 사용자 단말의 보안매체를 삭제
     * @param reqData
     * @param listener : OnCompleteListener 를 구현한 은행앱의 오브젝트
     */
    public void reqBioOpenDeReg(Bundle reqData, OnCompleteListener listener) {
        // Deregistration signs a revoke request with the stored credential, then deletes the local
        // row after MsgProcessRevoke answers. Force mode skips the TRID requirement and allows
        // 000. With force exactly Y, the local rows are deleted with no signing or server call,
        // and a missing row still counts as success.
        try {

            KFTCBioOpenDebug.print("[reqBioOpenDeReg] Start");

            this.listener = listener;
            clearVariables();

            Set<String> keys = reqData.keySet();
            for (String key : keys) {
                Object value = reqData.get(key);
                KFTCBioOpenDebug.print("[receivedData] " + key + " [" + value + "]");
            }

            String siteCode = reqData.getString("DATA_KEY_SITE_CODE");
            String svcCode = reqData.getString("DATA_KEY_SVC_CODE");

            String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
            String trid = reqData.getString("DATA_KEY_TRID");
            byte[] pin = reqData.getByteArray("DATA_KEY_PIN");        //          PIN 인증 용
            String deviceId = reqData.getString("DATA_KEY_DEVICE_ID");
            String force = reqData.getString("DATA_KEY_FORCE");       // 강제 삭제 파라미터

            if ("".equals(siteCode) || siteCode == null || siteCode.length() != 5) {        // SITE_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : Invalid Parameter(DATA_KEY_SITE_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }
            if ("".equals(svcCode) || svcCode == null || svcCode.length() != 3) {        // SVC_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : Invalid Parameter(DATA_KEY_SVC_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }
            if ("".equals(authTechCode) || authTechCode == null || authTechCode.length() != 3) {    // AUTH_TECH_CODE Check
                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : Invalid Parameter(DATA_KEY_AUTH_TECH_CODE is null)");
                sendErrorCode(mContext, -4001);
                return;
            }

            // DB 조회 및 삭제에 사용할 보안매체 코드 ("000" 이면 전체)
            String dbAuthTechCode;
            // Force mode is any value other than empty, null or N. In force mode, code 000 is
            // replaced by an empty code for the database lookup and deletion. Without force, 000
            // is refused with -4003 and TRID must be 21 characters.
            if (!"".equals(force) && force != null && !"N".equals(force)) {
                if (authTechCode.equals("000")) {
                    dbAuthTechCode = "";
                } else {
                    dbAuthTechCode = authTechCode;
                }
            } else {
                if ("".equals(trid) || trid == null || trid.length() != 21) {        // TRID Check
                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : Invalid Parameter(DATA_KEY_TRID is null)");
                    sendErrorCode(mContext, -4001);
                    return;
                } else if (authTechCode.equals("000")) {
                    KFTCBioOpenDebug.print("[reqBioOpenReg] Error :  Invalid Auth Tech Code");
                    sendErrorCode(mContext, -4003);
                    return;
                }
                dbAuthTechCode = authTechCode;
            }


            // Add - DATA_KEY_DEVICE_ID Value Setting at Bundle
            try {
                if (deviceId == null) {
                    reqData.putString("DATA_KEY_DEVICE_ID", KFTCBioOpenDeviceInfo.getDeviceId(mContext));
                } else {
                    reqData.putString("DATA_KEY_DEVICE_ID", deviceId);
                }
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error :  Device Id Create Fail");
                sendErrorCode(mContext, -4999);

                return;
            }

            Cursor dbCursor = null;
            try {
                dbCursor = readDBColumn(mContext, siteCode, svcCode, dbAuthTechCode);
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : " + e.getMessage());
                sendErrorCode(mContext, -4101);
                return;
            }

            // With force Y and nothing stored, there is nothing to delete, so the request succeeds
            // with 0000. Otherwise a missing row gives -4002.
            if (dbCursor == null) {
                if ("Y".equals(force)) {
                    Bundle returnData = new Bundle();
                    returnData.putString("DATA_KEY_VERSION", "0107");
                    completeListener("0000", returnData);
                    return;
                } else {
                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : ENIDCN is not saved");
                    sendErrorCode(mContext, -4002);
                    return;
                }
            }

            String eNidcn = dbCursor.getString(dbCursor.getColumnIndex("E_NIDCN"));
            int errCnt = dbCursor.getInt(dbCursor.getColumnIndex("ERR_CNT"));
            int table_id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));

            if (eNidcn == null) {
                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : ENIDCN is not saved");
                sendErrorCode(mContext, -4002);
                return;
            }
            reqData.putString("eNIDCN", eNidcn);
            // 강제 삭제 모드일 경우 DB Row 삭제.
            if ("Y".equals(force)) {
                try {
                    // Deletes every row matching the site, service and code chosen above and
                    // replies at once. A database failure gives -4103.
                    deleteENidcn(mContext, siteCode, svcCode, dbAuthTechCode, null, null);
                    Bundle returnData = new Bundle();
                    returnData.putString("DATA_KEY_VERSION", "0107");
                    completeListener("0000", returnData);
                    return;
                } catch (KFTCBioOpenException e) {
                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : Database Delete Fail");
                    sendErrorCode(mContext, -4103);
                    return;
                }
            }

            // The limit check comes after the force branch, so forced deletion works even on a
            // locked credential.
            if (errCnt >= 5) {
                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : Error Count is Exceed");
                sendErrorCode(mContext, -4303);
                return;
            }

            if (authTechCode != null && !authTechCode.equals("100")
                    && !authTechCode.equals("117")) {
                // Unlike authentication, both 116 and 124 need exactly 6 PIN bytes here.
                if (authTechCode.equals("116")
                        || authTechCode.equals("124")) {

                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Start Pin Auth.");
                    if ("".equals(pin) || pin == null) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_PIN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    } else if (pin.length != 6) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Invalid Parameter(DATA_KEY_PIN is null)");
                        sendErrorCode(mContext, -4001);
                        return;
                    }

                    try {
                        // 저장된 랜덤값을 PIN 값 뒤에 붙인다.
                        byte[] randomValue = readRandomValue(authTechCode);
                        byte[] pinWithRandomValue = new byte[pin.length + randomValue.length];

                        System.arraycopy(pin, 0, pinWithRandomValue, 0, pin.length);
                        System.arraycopy(randomValue, 0, pinWithRandomValue, pin.length, randomValue.length);

                        // PIN 값과 랜덤값을 붙인 것을 2번 해쉬한다.
                        byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(pinWithRandomValue));

                        // 해쉬값으로 DB의 개인키를 복호화한다.
                        byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);
                        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                        Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                        signature.initSign(privateKey);
                        // Signing and the server exchange start on the calling thread.
                        // processOpenDeReg does not poll, so no pool thread is used.
                        processOpenDeReg(reqData, signature);
                        return;
                    } catch (Throwable e) {
                        try {
                            // ++errCnt changes the local itself. Example: errCnt 2 writes 3 and
                            // replies -4301 with "3"; at 5 the encrypted key is also deleted.
                            updateErrCnt(mContext, table_id, ++errCnt);
                            if (errCnt >= 5) {
                                KFTCBioOpenDBManager.delEncPrivKey(mContext, authTechCode);
                            }
                            KFTCBioOpenDebug.print("[reqBioOpenDeReg] Pin Auth Fail");
                            sendErrorCode(mContext, -4301, Integer.toString(errCnt));
                            return;
                        } catch (KFTCBioOpenException e1) {
                            KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error :  Pin     Error");
                            sendErrorCode(mContext, -4399);
                            return;
                        }
                    }
                } else if (authTechCode.equals("121")
                        || authTechCode.equals("122")) {

                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Start Pattern Auth.");
                    // Java lets an anonymous class capture only effectively final locals, and
                    // errCnt is incremented in the PIN branch above, so a final copy is taken.
                    final int finalErrCnt = errCnt;
                    KFTCBioOpenPatternActivity.setOpenActivityHandler(openActivityHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            Bundle returnMsg = msg.getData();
                            byte[] patternValue = returnMsg.getByteArray("resultData");
                            String resultCode = returnMsg.getString("resultCode");
                            // A successful pattern goes through the same derivation as the PIN. A
                            // missing resultData array throws NullPointerException inside the try
                            // and is counted as a failed attempt, raising ERR_CNT.
                            if (resultCode.equals("000")) {
                                try {
                                    byte[] randomValue = readRandomValue(authTechCode);
                                    byte[] patternWithRandomValue = new byte[patternValue.length + randomValue.length];

                                    System.arraycopy(patternValue, 0, patternWithRandomValue, 0, patternValue.length);
                                    System.arraycopy(randomValue, 0, patternWithRandomValue, patternValue.length, randomValue.length);

                                    byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(patternWithRandomValue));
                                    byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);
                                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                                    PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                                    Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                                    signature.initSign(privateKey);
                                    processOpenDeReg(reqData, signature);
                                } catch (Throwable e) {
                                    try {
                                        updateErrCnt(mContext, table_id, finalErrCnt + 1);
                                        if (finalErrCnt + 1 >= 5) {
                                            KFTCBioOpenDBManager.delEncPrivKey(mContext, authTechCode);
                                        }
                                        KFTCBioOpenDebug.print("[reqBioOpenDeReg] Pattern Auth Fail");
                                        sendErrorCode(mContext, -4301, Integer.toString(finalErrCnt + 1));
                                    } catch (KFTCBioOpenException e1) {
                                        KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error :  Pin     Error");
                                        sendErrorCode(mContext, -4399);
                                    }
                                }
                            } else {
                                // Non-000 pattern results are mapped by convertFingerError and end
                                // the request without touching ERR_CNT.
                                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error :  Pattern Authenticator Error");
                                sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                                return false;
                            }

                            return false;
                        }
                    }));
                    KFTCBioOpenPatternActivity.setReqData(reqData);
                    // patternDeReg starts the pattern screen, and its result arrives at the
                    // Handler above.
                    KFTCBioOpenPatternActivity.patternDeReg(mContext);
                } else {
                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error :  Invalid Auth Tech Code");
                    sendErrorCode(mContext, -4003);
                    return;
                }
            } else {
                // Same API split as in reqBioOpenAuth: the older path derives the key from
                // authToken, the newer one takes the Signature from msg.obj. Neither path touches
                // ERR_CNT on failure.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Start Finger Auth.(M)");
                    openActivityHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            KFTCBioOpenFingerActivity.finishActivity();
                            try {
                                Bundle returnMsg = msg.getData();
                                String resultCode = returnMsg.getString("resultCode");
                                if (resultCode.equals("000")) {
                                    try {
                                        String authToken = returnMsg.getString("authToken");
                                        byte[] fingerValue = authToken.getBytes();

                                        // 저장된 랜덤값을 FINGER 값 뒤에 붙인다.
                                        byte[] randomValue = readRandomValue(authTechCode);
                                        byte[] fingerWithRandomValue = new byte[fingerValue.length + randomValue.length];

                                        System.arraycopy(fingerValue, 0, fingerWithRandomValue, 0, fingerValue.length);
                                        System.arraycopy(randomValue, 0, fingerWithRandomValue, fingerValue.length, randomValue.length);

                                        // FINGER 값과 랜덤값을 붙인 것을 2번 해쉬한다.
                                        byte[] hashValue = KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(fingerWithRandomValue));

                                        // 해쉬값으로 DB의 개인키를 복호화한다.
                                        byte[] prvKeyBytes = readPrivKeyWithDec(authTechCode, hashValue);
                                        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prvKeyBytes);
                                        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
                                        Signature signature = Signature.getInstance("SHA256withRSA/PSS");
                                        signature.initSign(privateKey);
                                        processOpenDeReg(reqData, signature);
                                    } catch (Throwable e) {
                                        KFTCBioOpenDebug.print("[reqBioOpenDeReg] Finger Auth Fail");
                                        sendErrorCode(mContext, -4301);
                                    }
                                } else {
                                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error :  Finger Authenticator Error");
                                    sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                                }
                            } catch (Throwable e) {
                                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Finger Auth Unknown");
                                sendErrorCode(mContext, -4399);
                            }
                            return false;
                        }
                    });
                } else {
                    KFTCBioOpenDebug.print("[reqBioOpenDeReg] Start Finger Auth");
                    openActivityHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            KFTCBioOpenFingerActivity.finishActivity();
                            Bundle returnMsg = msg.getData();

                            String resultCode = returnMsg.getString("resultCode");

                            if (resultCode.equals("000")) {

                                String authToken = returnMsg.getString("authToken");
                                returnMsg.clear();
                                Signature signature = (Signature) msg.obj;
                                processOpenDeReg(reqData, signature);
                            } else {
                                KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error :  Fingerprint Authenticator Error");
                                sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                            }
                            return false;
                        }
                    });
                }
                // Shared launch for deregistration, flagged AUTH like authentication.
                KFTCBioOpenFingerActivity.setOpenActivityHandler(openActivityHandler);
                KFTCBioOpenFingerActivity.setReqData(reqData);
                Intent intent = new Intent(mContext, KFTCBioOpenFingerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("DATA_KEY_BIZ_CODE", "AUTH");
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            KFTCBioOpenDebug.print("[reqBioOpenDeReg] Error : " + e.getMessage());
            sendErrorCode(mContext, -4999);
        }
    }

    /**
     * 디바이스 ID, 사용가능한 보안매체 목록, 등록된 보안매체 정보 반환
     *
     * @param reqData  : DATA_KEY_SITE_CODE, DATA_KEY_SVC_CODE 지정 시 등록된 보안매체 정보도 반환 (IN)
     * @param listener : OnCompleteListener를 구현한 은행앱의 오브젝트 (IN)
     */
    public void getOpenPhoneInfo(Bundle reqData, OnCompleteListener listener) {
        // Builds one reply holding the device ID and the available tech codes from
        // KFTCBioOpenDeviceInfo. When both site and service codes are given, it also holds a JSON
        // list of registered codes with their error counts.
        try {
            KFTCBioOpenDebug.print("[getPhoneInfo] Start");

            this.listener = listener;
            String siteCode = reqData.getString("DATA_KEY_SITE_CODE");
            String svcCode = reqData.getString("DATA_KEY_SVC_CODE");
            Bundle outBundle = new Bundle();
            JSONArray authUseTechCodeList = new JSONArray();
            JSONObject techCode;

            // 등록된 보안매체 목록 조회
            if (!"".equals(siteCode) && siteCode != null && !"".equals(svcCode) && svcCode != null) {
                // readDBColumn returns null when nothing is registered, and getCount on null
                // throws. The catch then drops the list, so DATA_KEY_AUTH_TECH_LIST_IN_USE is
                // simply absent.
                try {
                    Cursor dbCursor = readDBColumn(mContext, siteCode, svcCode, null);
                    int cursorCount = dbCursor.getCount();

                    KFTCBioOpenDebug.print("dbCursor count : " + cursorCount);
                    int[] tableId = new int[cursorCount];
                    // The cursor already sits on the first row from readDBColumn, so each pass
                    // reads and then advances. AUTH_TECH_CODE is read as an int, so leading zeros
                    // are lost; a stored "011" would appear as 11.
                    for (int i = 0; i < cursorCount; i++) {
                        KFTCBioOpenDebug.print("COL_ENIDCN : " + dbCursor.getString(dbCursor.getColumnIndex("E_NIDCN")));
                        KFTCBioOpenDebug.print("COL_ERRCNT : " + dbCursor.getInt(dbCursor.getColumnIndex("ERR_CNT")));
                        KFTCBioOpenDebug.print("COL_AUTHTECHCODE : " + dbCursor.getInt(dbCursor.getColumnIndex("AUTH_TECH_CODE")));

                        techCode = new JSONObject();
                        techCode.put("authTechCode", dbCursor.getInt(dbCursor.getColumnIndex("AUTH_TECH_CODE")));
                        techCode.put("errCount", dbCursor.getInt(dbCursor.getColumnIndex("ERR_CNT")));
                        authUseTechCodeList.put(techCode);
                        dbCursor.moveToNext();
                    }
                    outBundle.putString("DATA_KEY_AUTH_TECH_LIST_IN_USE", authUseTechCodeList.toString());
                } catch (Exception e) {
                    // 등록된 보안매체가 없으면 목록 없이 진행
                }
            }

            // AUTH_TECH_CODE List insert to Bundle(OUT)
            try {
                // If the device ID or tech list cannot be read, -4999 is sent. The 0000 call below
                // then finds the listener already cleared and is only logged.
                String deviceId = KFTCBioOpenDeviceInfo.getDeviceId(mContext);
                String[] arrAuthTechCodeList = KFTCBioOpenDeviceInfo.getAuthTechList(mContext);

                KFTCBioOpenDebug.print("[getPhoneInfo] " + "DeviceID : " + deviceId);
                for (String code : arrAuthTechCodeList) {
                    KFTCBioOpenDebug.print("[getPhoneInfo] " + "Auth Tech Code List : " + code);
                }
                outBundle.putStringArray("DATA_KEY_AUTH_TECH_LIST", arrAuthTechCodeList);
                outBundle.putString("DATA_KEY_DEVICE_ID", deviceId);
                outBundle.putString("DATA_KEY_VERSION", "0107");
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[getPhoneInfo] Error : " + e.getMessage());
                sendErrorCode(mContext, -4999);
            }

            completeListener("0000", outBundle);
        } catch (Exception e) {
            KFTCBioOpenDebug.print("[getPhoneInfo] Error : " + e.getMessage());
            sendErrorCode(mContext, -4999);
            return;
        }
    }

    /**
     * Complete Listener Operation Procedure
     *
     * @param code : Return Result Code
     * @param data : Return Result Message Data
     */
    public static void completeListener(String code, Bundle data) {
        // Swaps the static listener to null before calling it, so each request is answered once
        // and any later call for it goes nowhere. Any Throwable is caught and logged as "Listener
        // is null", including a null listener, a null data bundle or an exception from onComplete.
        // It runs on whichever thread calls it, which may be a pool or AsyncTask thread.
        try {
            KFTCBioOpenDebug.print("resCode : " + code);

            KFTCBioOpenDebug.print("[sendData] " + "resCode : " + code);
            Set<String> keys = data.keySet();
            for (String key : keys) {
                Object value = data.get(key);
                KFTCBioOpenDebug.print("[sendData] " + key + " [" + value + "]");
            }
            OnCompleteListener tmpListener = listener;
            listener = null;
            tmpListener.onComplete(code, data);
        } catch (Throwable e) {
            KFTCBioOpenDebug.print("Listener is null");
        }
    }

    /**
     * Listener Error Send Operation Procedure
     *
     * @param context : Android Context
     * @param code    : Error Result Code
     */
    public static void sendErrorCode(Context context, int code) {
        Bundle errorData = new Bundle();
        // The code becomes its decimal string, so -4001 is sent as "-4001" with an empty Bundle.
        String resultCode = Integer.toString(code);

        completeListener(resultCode, errorData);
    }

    /**
     * Listener Error Send Operation Procedure
     *
     * @param context       : Android Context
     * @param code          : Error Result Code
     * @param authFailCount : 인증실패 회수
     */
    public static void sendErrorCode(Context context, int code, String authFailCount) {
        Bundle errorData = new Bundle();
        String resultCode = Integer.toString(code);
        // authFailCount is the new stored failure count as text, for example "3" after the third
        // failure.
        errorData.putString("DATA_KEY_AUTH_FAIL_COUNT", authFailCount);
        completeListener(resultCode, errorData);
    }

    public static Object getBuildConfigValue(String fieldName) {
        Object fieldValue = null;
        try {
            // Looks up BuildConfig by reflection under the app's package name and reads a static
            // field. A missing class or field, or an inaccessible one, prints the stack trace and
            // returns null. Needs getInstance to have set mContext.
            Class<?> clazz = Class.forName(mContext.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            fieldValue = field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fieldValue;
    }

    /**
     * Stores a static session ID, which getSessionId returns.
     */
    public static void setSessionId(String sessionId) {
        KFTCBioOpenManager.sessionId = sessionId;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static MsgController getMsgController() {
        return msgController;
    }

    public static void setMsgController(MsgController msgController) {
        KFTCBioOpenManager.msgController = msgController;
    }

    /**
     * Opens the database, queries rows for the given site, service and tech with the other two
     * filters null, and returns the cursor on its first row, or null when none match. A null
     * context and any open or query failure become KFTCBioOpenException.
     */
    public static Cursor readDBColumn(Context context, String siteCode, String svcCode, String authTechCode) throws KFTCBioOpenException {
        if (context == null) {
            throw new KFTCBioOpenException("Context is null");
        }

        KFTCBioOpenDebug.print("siteId : " + siteCode);
        KFTCBioOpenDebug.print("svcId : " + svcCode);
        KFTCBioOpenDebug.print("authTechCode : " + authTechCode);

        KFTCBioOpenDBManager dbManager = new KFTCBioOpenDBManager(context);
        try {
            dbManager.open();
        } catch (KFTCBioOpenException e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        } catch (Exception e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        }

        Cursor column;
        try {
            column = dbManager.getColumn(siteCode, svcCode, authTechCode, null, null);
            // Moves from before the first row to the first row, so callers can read columns
            // directly. On an empty cursor the move simply fails and the count check returns null.
            column.moveToNext();
            if (0 == column.getCount()) {
                return null;
            }
            // Reading E_NIDCN here means a cursor without that column fails inside the try. The
            // failure becomes KFTCBioOpenException instead of an error in the caller.
            column.getString(column.getColumnIndex("E_NIDCN"));
        } catch (SQLiteException e) {
            throw new KFTCBioOpenException("Read DB Data Fail");
        } catch (Exception e) {
            throw new KFTCBioOpenException("Read DB Data Fail");
        } finally {
            dbManager.close();
        }
        dbManager.close();
        return column;
    }

    public static void saveENidcn(Context context, String siteCode, String svcCode, String authTechCode, String regwayCode, String encNidcn) throws KFTCBioOpenException {
        if (context == null) {
            throw new KFTCBioOpenException("Context is null");
        }
        if (siteCode == null) {
            throw new KFTCBioOpenException("siteId is null");
        }
        if (svcCode == null) {
            throw new KFTCBioOpenException("svcId is null");
        }

        // Replaces rather than adds: readDBIndex collects the _id of every row matching site,
        // service and tech, each is deleted, then one row with the new value is inserted. A null
        // context, site or service code throws before any change.
        int[] ids = readDBIndex(context, siteCode, svcCode, authTechCode, null, null);
        KFTCBioOpenDBManager dbManager = new KFTCBioOpenDBManager(context);

        try {
            dbManager.open();
        } catch (KFTCBioOpenException e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        } catch (Exception e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        }

        try {
            if (ids.length > 0) {
                for (int id : ids) {
                    dbManager.deleteColumn(id);
                }
            }
            dbManager.insertColumn(siteCode, svcCode, authTechCode, regwayCode, encNidcn);
        } catch (KFTCBioOpenException e) {
            throw new KFTCBioOpenException("DB Manager Insert Fail");
        } catch (Exception e) {
            throw new KFTCBioOpenException("DB Manager Insert Fail");
        } finally {
            dbManager.close();
        }
    }

    public static void deleteENidcn(Context context, String siteCode, String svcCode, String authTechCode, String regwayCode, String encNidcn) throws KFTCBioOpenException {
        if (context == null) {
            throw new KFTCBioOpenException("Context is null");
        }
        if (siteCode == null) {
            throw new KFTCBioOpenException("siteId is null");
        }
        if (svcCode == null) {
            throw new KFTCBioOpenException("svcId is null");
        }

        // Removes every row matching site, service and tech, found through readDBIndex. No match
        // is not an error.
        int[] ids = readDBIndex(context, siteCode, svcCode, authTechCode, null, null);
        KFTCBioOpenDBManager dbManager = new KFTCBioOpenDBManager(context);

        try {
            dbManager.open();
        } catch (KFTCBioOpenException e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        } catch (Exception e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        }

        try {
            if (ids.length > 0) {
                for (int id : ids) {
                    dbManager.deleteColumn(id);
                }
            }
        } catch (Exception e) {
            throw new KFTCBioOpenException("DB Manager Insert Fail");
        } finally {
            dbManager.close();
        }
    }


    public static int[] readDBIndex(Context context, String siteCode, String svcCode,
                                    String authTechCode, String regModeCode, String keyHash) throws KFTCBioOpenException {
        if (context == null) {
            throw new KFTCBioOpenException("Context is null");
        }

        KFTCBioOpenDBManager dbManager = new KFTCBioOpenDBManager(context);
        try {
            dbManager.open();
        } catch (KFTCBioOpenException e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        } catch (Exception e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        }

        int[] index;
        try {
            // Returns an empty array when nothing matches. A fresh cursor starts before the first
            // row, so moveToNext comes before each read. Example: three matches give three ids in
            // cursor order.
            Cursor column = dbManager.getColumn(siteCode, svcCode, authTechCode, regModeCode, keyHash);
            int count = column.getCount();
            if (0 == count) {
                column.close();
                return new int[0];
            }

            index = new int[count];

            for (int i = 0; i < count; i++) {
                column.moveToNext();
                index[i] = column.getInt(column.getColumnIndex("_id"));
            }
            column.close();
        } catch (SQLiteException e) {
            throw new KFTCBioOpenException("Read DB Data Fail");
        } catch (Exception e) {
            throw new KFTCBioOpenException("Read DB Data Fail");
        } finally {
            dbManager.close();
        }
        dbManager.close();
        return index;
    }

    public static void updateErrCnt(Context context, int tableId, int errCnt) throws KFTCBioOpenException {
        if (context == null) {
            throw new KFTCBioOpenException("Context is null");
        }

        KFTCBioOpenDBManager dbManager;
        dbManager = new KFTCBioOpenDBManager(context);
        try {
            dbManager.open();
        } catch (Exception e) {
            throw new KFTCBioOpenException("DB Manager Open Fail");
        }
        // Writes the given value as the row's count. Callers pass the new total, not an increment:
        // 0 after a success, errCnt + 1 after a failure.
        dbManager.updateErrCnt(tableId, errCnt);
        dbManager.close();
    }

    /**
     * 요청 시작 시 키 및 nonceS 멤버를 초기화 하는 메소드
     */
    public void clearVariables() {
        privateKey = null;
        publicKey = null;
        nonceS = null;
    }

    private void setNonceS(String nonceS) {
        this.nonceS = nonceS;
    }

    /**
     * Used by the polling loop in processOpenAuth, which reads the field set from another thread.
     */
    private String getNonceS() {
        return nonceS;
    }

    /**
     * nonceS 수신을 기다린 후 서명값을 만들어 인증 요청을 전송하는 메소드
     *
     * @param reqData
     * @param signature
     */
    private void processOpenAuth(final Bundle reqData, final Signature signature) {
        // Runs on a pool thread after the credential check. It waits for nonceS, waits for a new
        // key pair when NEED_KEY is Y, and signs through makeSignData. For AUTH_TYPE 1 it replies
        // at once but still sends MsgProcessAuth; for types 2 and 3 the reply comes from
        // MsgProcessAuth's callback.
        String siteCode = reqData.getString("DATA_KEY_SITE_CODE");
        String svcCode = reqData.getString("DATA_KEY_SVC_CODE");
        String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
        String trid = reqData.getString("DATA_KEY_TRID");
        String authType = reqData.getString("DATA_KEY_AUTH_TYPE");
        String tranHash = reqData.getString("DATA_KEY_TRAN_HASH");
        String privateKey = reqData.getString("DATA_KEY_PRIVKEY");
        String publicKey = reqData.getString("DATA_KEY_PUBKEY");
        String eNidcn = reqData.getString("eNIDCN");

        // nonceS 수신 대기 (50ms 간격, 최대 100회)
        int count = 1;
        // count starts at 1 and the timeout test fires at 101. Up to 100 sleeps of 50 ms, about 5
        // seconds, are allowed before -4401.
        while (true) {
            if (getNonceS() == null) {
                KFTCBioOpenDebug.print("[processOpenAuth] getNonceS : " + getNonceS());
                if (count > 100) {
                    // On timeout, codes 124, 117 and 122 still build the signed data and return it
                    // with code -4401, so the caller gets the token and signature without nonceS.
                    // Other codes get a bare -4401.
                    if (authTechCode.equals("124")
                            || authTechCode.equals("117")
                            || authTechCode.equals("122")) {
                        Bundle sendData = makeSignData(reqData, signature);
                        completeListener(Integer.toString(-4401), sendData);
                        return;
                    } else {
                        KFTCBioOpenDebug.print("[processOpenAuth] Error : nonceS is null");
                        sendErrorCode(mContext, -4401);
                        return;
                    }
                }
                count++;
                KFTCBioOpenDebug.print("count : " + count);
                SystemClock.sleep(50L);
            } else {
                break;
            }
        }

        if ("Y".equals(reqData.getString("DATA_KEY_NEED_KEY"))) {
            // RSA 키쌍 생성 대기 (50ms 간격, 최대 200회)
            count = 1;
            while (true) {
                if (this.privateKey == null) {
                    // The key wait allows up to 200 sleeps of 50 ms, about 10 seconds, then sends
                    // -4201.
                    if (count > 200) {
                        KFTCBioOpenDebug.print("[processOpenAuth] Error : privateKey is null");
                        sendErrorCode(mContext, -4201);
                        return;
                    }
                    count++;
                    KFTCBioOpenDebug.print("count : " + count);
                    SystemClock.sleep(50L);
                } else {
                    break;
                }
            }
        }
        // The fields are copied into reqData for MsgProcessAuth. Without NEED_KEY Y they hold
        // whatever is in the fields, which is null after clearVariables.
        reqData.putString("DATA_KEY_PRIVKEY", this.privateKey);
        reqData.putString("DATA_KEY_PUBKEY", this.publicKey);
        reqData.putString("nonceS", nonceS);

        KFTCBioOpenDebug.print("[processOpenAuth] privateKey: " + this.privateKey);
        KFTCBioOpenDebug.print("[processOpenAuth] publicKey: " + this.publicKey);
        KFTCBioOpenDebug.print("[processOpenAuth] nonceS: " + nonceS);
        KFTCBioOpenDebug.print("[processOpenAuth] eNidcn: " + eNidcn);

        Bundle sendData = makeSignData(reqData, signature);
        // When makeSignData returns null, it has already replied with its own error code.
        if (sendData == null) {
            return;
        }

        String sign = sendData.getString("DATA_KEY_USER_SIGN_DATA");
        String otp = sendData.getString("DATA_KEY_AUTH_TOKEN");

        reqData.putString("DATA_KEY_USER_SIGN_DATA", sign);
        reqData.putString("DATA_KEY_AUTH_TOKEN", otp);

        // AUTH_TYPE 1 answers right away with the token, signature and any new keys, and resets
        // ERR_CNT to 0 for 121 and 116 using the first matching row. MsgProcessAuth still runs
        // below, but its callback replies only when the type is not 1.
        if ("1".equals(reqData.getString("DATA_KEY_AUTH_TYPE"))) {

            Bundle afterData = new Bundle();
            afterData.putString("DATA_KEY_AUTH_TOKEN", otp);
            afterData.putString("DATA_KEY_USER_SIGN_DATA", sign);

            if (this.privateKey != null) {
                afterData.putString("DATA_KEY_PRIVKEY", this.privateKey);
            }
            if (this.publicKey != null) {
                afterData.putString("DATA_KEY_PUBKEY", this.publicKey);
            }

            afterData.putString("DATA_KEY_VERSION", "0107");

            try {
                if (authTechCode.equals("121") ||
                        authTechCode.equals("116")) {
                    int[] index = readDBIndex(mContext, siteCode, svcCode, authTechCode, null, null);
                    updateErrCnt(mContext, index[0], 0);
                }
            } catch (KFTCBioOpenException e) {
                KFTCBioOpenDebug.print("[MsgProcessConnect] Error : DB Update Fail");
                sendErrorCode(mContext, -4102);
                return;
            }
            completeListener("0000", afterData);
        }

        // Server result for types 2 and 3. On a message, the reply carries the token, signature,
        // keys and the center and cert values the server sent, and ERR_CNT is reset for 121, 116,
        // 122 and 124. A null message counts as a failure: ERR_CNT rises by one and -4422 is sent
        // with the new count.
        MsgProcessAuth task = new MsgProcessAuth(mContext, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int[] index;
                if (msg != null) {
                    Bundle recvData = msg.getData();
                    String authToken = recvData.getString("DATA_KEY_AUTH_TOKEN");
                    String userSignData = recvData.getString("DATA_KEY_USER_SIGN_DATA");
                    String privkey = recvData.getString("DATA_KEY_PRIVKEY");
                    String pubkey = recvData.getString("DATA_KEY_PUBKEY");
                    String ctrPubVer = recvData.getString("centerPubVer");
                    String ctSignData = recvData.getString("centerSignData");
                    String inAuthType = recvData.getString("DATA_KEY_AUTH_TYPE");
                    String certToken = recvData.getString("certAccToken");

                    // If the returned bundle lacks DATA_KEY_AUTH_TYPE, the value is null, which is
                    // not "1", so the reply is sent.
                    if (!"1".equals(inAuthType)) {
                        Bundle sendData = new Bundle();
                        sendData.putString("DATA_KEY_AUTH_TOKEN", authToken);
                        sendData.putString("DATA_KEY_USER_SIGN_DATA", userSignData);
                        if (privkey != null) {
                            sendData.putString("DATA_KEY_PRIVKEY", privkey);
                        }
                        if (pubkey != null) {
                            sendData.putString("DATA_KEY_PUBKEY", pubkey);
                        }
                        // Optional server values are copied only when present and non-empty, each
                        // under its DATA_KEY_ name.
                        if (ctrPubVer != null && !"".equals(ctrPubVer)) {
                            sendData.putString("DATA_KEY_CTR_PUB_VER", ctrPubVer);
                        }
                        if (ctSignData != null && !"".equals(ctSignData)) {
                            sendData.putString("DATA_KEY_CTR_SIGN_DATA", ctSignData);
                        }
                        if (certToken != null && !"".equals(certToken)) {
                            sendData.putString("DATA_KEY_CERT_TOKEN", certToken);
                        }
                        sendData.putString("DATA_KEY_VERSION", "0107");

                        try {
                            if (authTechCode.equals("121") ||
                                    authTechCode.equals("116") ||
                                    authTechCode.equals("122") ||
                                    authTechCode.equals("124")) {
                                index = readDBIndex(mContext, siteCode, svcCode, authTechCode, null, null);
                                updateErrCnt(mContext, index[0], 0);
                            }
                        } catch (KFTCBioOpenException e) {
                            KFTCBioOpenDebug.print("[MsgProcessConnect] Error : DB Update Fail");
                            sendErrorCode(mContext, -4102);
                            return false;
                        }
                        completeListener("0000", sendData);
                    }
                } else {
                    try {
                        Cursor dbCursor = readDBColumn(mContext, siteCode, svcCode, authTechCode);
                        int errCnt = dbCursor.getInt(dbCursor.getColumnIndex("ERR_CNT"));
                        int table_id = dbCursor.getInt(dbCursor.getColumnIndex("_id"));
                        // The count is read again from the database rather than taken from the
                        // start of the request, then incremented and written.
                        updateErrCnt(mContext, table_id, ++errCnt);

                        KFTCBioOpenDebug.print("[reqBioOpenAuth] Pattern Auth Fail");
                        sendErrorCode(mContext, -4422, Integer.toString(errCnt));

                    } catch (KFTCBioOpenException e) {
                        KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern     Error");
                        sendErrorCode(mContext, -4422);
                    }
                }
                return false;
            }
        });
        // execute() uses AsyncTask's default serial executor.
        task.execute(reqData);
    }

    /**
     * 서명값과 인증 토큰(OTP)을 만드는 메소드
     *
     * @param reqData
     * @param signature
     * @return
     */
    private Bundle makeSignData(Bundle reqData, Signature signature) {
        // Decrypts E_NIDCN, derives the token from it and the TRID, and signs a text that depends
        // on AUTH_TYPE. Every failure sends its own error code and returns null, so callers must
        // stop on null.
        Bundle replyData = new Bundle();

        String siteCode = reqData.getString("DATA_KEY_SITE_CODE");
        String svcCode = reqData.getString("DATA_KEY_SVC_CODE");
        String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
        String trid = reqData.getString("DATA_KEY_TRID");
        String eNidcn = reqData.getString("eNIDCN");
        String authType = reqData.getString("DATA_KEY_AUTH_TYPE");
        String pubkey = reqData.getString("DATA_KEY_PUBKEY");
        String tranHash = reqData.getString("DATA_KEY_TRAN_HASH");

        String nidcn;

        try {
            nidcn = new String(KFTCBioOpenCrypto.aesDecrypt(mContext, KFTCBioOpenUtil.hexDecode(eNidcn)));
        } catch (KFTCBioOpenExceptionCrypto e) {
            KFTCBioOpenDebug.print("[processOpenAuth] Error : NIDCN Decryption Fail");
            sendErrorCode(mContext, -4203);
            return null;
        } catch (KFTCBioOpenException e) {
            KFTCBioOpenDebug.print("[processOpenAuth] Error : NIDCN Decryption Fail");
            sendErrorCode(mContext, -4203);
            return null;
        }

        KFTCBioOpenDebug.print("NIDCN : " + nidcn);
        String otp = null;
        try {
            otp = KFTCBioOpenCrypto.generateOTP(nidcn, trid, 8);
        } catch (KFTCBioOpenException e) {
            KFTCBioOpenDebug.print("[processOpenAuth] Error : Auth Token Generate Fail");
            sendErrorCode(mContext, -4207);
            return null;
        }

        KFTCBioOpenDebug.print("authToken : " + otp);
        String sign = null;
        try {
            String signText = null;
            // Type 1 signs site + service + tech + type; for example "12345", "678", "116", "1"
            // give "123456781161". Other types sign TRID + type + token, then the transaction hash
            // if given, then the hex SHA-256 of the public key string if present.
            if (authType.equals("1")) {
                signText = new StringBuilder().insert(0, siteCode).append(svcCode).append(authTechCode).append(authType).toString();
            } else {
                signText = new StringBuilder().insert(0, trid).append(authType).append(otp).toString();
                if (tranHash != null) {
                    signText = new StringBuilder().insert(0, signText).append(tranHash).toString();
                }
                if (pubkey != null) {
                    signText = new StringBuilder().insert(0, signText).append(KFTCBioOpenUtil.hexEncode(KFTCBioOpenCrypto.sha256(pubkey))).toString();
                }
            }

            KFTCBioOpenDebug.print("signText : " + signText);
            // setReductionSignData produces the signature string from the initialized Signature. A
            // failure message containing "Key user not authenticated" is reported as -4314,
            // anything else as -4204.
            sign = KFTCBioOpenCrypto.setReductionSignData(signature, signText);
        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().contains("Key user not authenticated")) {
                KFTCBioOpenDebug.print("[processOpenAuth] Error : Finger Changed");
                sendErrorCode(mContext, -4314);
            } else {
                KFTCBioOpenDebug.print("[processOpenAuth] Error : Signing Fail");
                sendErrorCode(mContext, -4204);
            }
            return null;
        }

        replyData.putString("DATA_KEY_USER_SIGN_DATA", sign);
        replyData.putString("DATA_KEY_AUTH_TOKEN", otp);
        KFTCBioOpenDebug.print("sign : " + sign);

        return replyData;
    }

    /**
     * 디바이스와 등록요청에 정보들을 서버에 전송하고 등록을 하는 메소드
     *
     * @param reqData
     * @param decryptCipher
     */
    private void processOpenReg(final Bundle reqData, final Cipher decryptCipher) {
        // Sends the new public key and a client nonce through MsgProcessConnect, then passes that
        // task's result bundle, not reqData, to MsgProcessReg. The server's E_NIDCN comes back
        // RSA-encrypted. It is decrypted with decryptCipher, re-encrypted with the context AES
        // key, and saved with saveENidcn, replacing any earlier row, before 0000 is sent.
        reqData.putString("DATA_KEY_PRIVKEY", privateKey);
        reqData.putString("DATA_KEY_PUBKEY", publicKey);
        reqData.putString("nonceC", KFTCBioOpenCrypto.generateNonceC());

        MsgProcessConnect connThread = new MsgProcessConnect(mContext, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                KFTCBioOpenDebug.print("MsgProcessConnect");
                Bundle recvData = msg.getData();
                if (recvData != null) {
                    KFTCBioOpenDebug.print(recvData.getString("nonceS"));
                } else {
                    KFTCBioOpenDebug.print("[MsgProcessConnect] Error : Message is null");
                    sendErrorCode(mContext, -4402);
                    return false;
                }
                MsgProcessReg task = new MsgProcessReg(mContext, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        Bundle recvData = msg.getData();
                        String encNidcn = recvData.getString("eNIDCN");
                        try {
                            String aesEncNidcn = KFTCBioOpenCrypto.aesEncrypt(mContext,
                                    KFTCBioOpenCrypto.rsaDecrypt(decryptCipher, KFTCBioOpenUtil.hexDecode(encNidcn)));

                            KFTCBioOpenDebug.print("[processOpenReg] aesEncNidcn: " + aesEncNidcn);
                            // The codes for the stored row come from MsgProcessReg's bundle. If
                            // the site or service is missing there, saveENidcn throws and the
                            // reply is -4203.
                            saveENidcn(mContext, recvData.getString("DATA_KEY_SITE_CODE"), recvData.getString("DATA_KEY_SVC_CODE"),
                                    recvData.getString("DATA_KEY_AUTH_TECH_CODE"), recvData.getString("DATA_KEY_REG_WAY_CODE"), aesEncNidcn);
                        } catch (KFTCBioOpenException e) {
                            KFTCBioOpenDebug.print(new StringBuilder().insert(0, "[MsgProcessReg] Error : ").append(e.getMessage()).toString());
                            sendErrorCode(mContext, -4203);
                            return false;
                        } catch (KFTCBioOpenExceptionCrypto e) {
                            KFTCBioOpenDebug.print(new StringBuilder().insert(0, "[MsgProcessReg] Error : ").append(e.getMessage()).toString());
                            sendErrorCode(mContext, -4203);
                            return false;
                        }
                        // The reply repeats the registration token and public key as
                        // MsgProcessReg's bundle returns them.
                        Bundle replyData = new Bundle();
                        replyData.putString("DATA_KEY_REG_TOKEN", recvData.getString("DATA_KEY_REG_TOKEN"));
                        replyData.putString("DATA_KEY_USER_PUBKEY", recvData.getString("DATA_KEY_PUBKEY"));
                        replyData.putString("DATA_KEY_VERSION", "0107");
                        completeListener("0000", replyData);
                        return false;
                    }
                });
                task.execute(recvData);

                return false;
            }
        });
        // Registration uses execute(), the serial executor, unlike the nonce fetch in
        // reqBioOpenAuth.
        connThread.execute(reqData);
    }

    /**
     * 서명 후 해지 요청을 전송하고 단말의 보안매체 정보를 삭제
     *
     * @param reqData
     * @param signature
     */
    private void processOpenDeReg(final Bundle reqData, final Signature signature) {
        // Signs a revoke text before any network call. The decrypted E_NIDCN and the TRID yield
        // the token, the text is the TRID, the fixed 500401 and the token, and the signature and
        // token go into reqData. MsgProcessConnect then MsgProcessRevoke follow. The local row is
        // deleted only after MsgProcessRevoke answers, so a failed signature or connection leaves
        // the registration on the device.
        String trid = reqData.getString("DATA_KEY_TRID");
        String eNidcn = reqData.getString("eNIDCN");

        KFTCBioOpenDebug.print(new StringBuilder().insert(0, "E NIDCN : ").append(eNidcn).toString());
        String nidcn;

        try {
            nidcn = new String(KFTCBioOpenCrypto.aesDecrypt(mContext, KFTCBioOpenUtil.hexDecode(eNidcn)));
        } catch (Throwable e) {
            KFTCBioOpenDebug.print("[processOpenDeReg] Error : Decrypt Fail");
            sendErrorCode(mContext, -4203);
            return;
        }

        KFTCBioOpenDebug.print("NIDCN : " + nidcn);
        String otp = null;
        try {
            otp = KFTCBioOpenCrypto.generateOTP(nidcn, trid, 8);
        } catch (KFTCBioOpenException e) {
            KFTCBioOpenDebug.print("[processOpenDeReg] Error : Revoke AuthToken Generate Fail");
            sendErrorCode(mContext, -4207);
            return;
        }

        KFTCBioOpenDebug.print("authToken : " + otp);
        String sign = null;
        try {
            String signText = trid + "500401" + otp;

            KFTCBioOpenDebug.print("signText : " + signText);
            sign = KFTCBioOpenCrypto.setReductionSignData(signature, signText);
            reqData.putString("DATA_KEY_USER_SIGN_DATA", sign);
            reqData.putString("DATA_KEY_AUTH_TOKEN", otp);
            KFTCBioOpenDebug.print("sign : " + sign);
        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().contains("Key user not authenticated")) {
                KFTCBioOpenDebug.print("[processOpenAuth] Error : Finger Changed");
                sendErrorCode(mContext, -4314);
            } else {
                KFTCBioOpenDebug.print("[processOpenAuth] Error : Signing Fail");
                sendErrorCode(mContext, -4204);
            }
            return;
        }
        reqData.putString("nonceC", KFTCBioOpenCrypto.generateNonceC());
        MsgProcessConnect connThread = new MsgProcessConnect(mContext, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                KFTCBioOpenDebug.print("MsgProcessConnect");
                Bundle recvData = msg.getData();
                if (recvData != null) {
                    KFTCBioOpenDebug.print(recvData.getString("nonceS"));
                } else {
                    KFTCBioOpenDebug.print("[MsgProcessConnect] Error : Message is null");
                    sendErrorCode(mContext, -4402);
                    return false;
                }
                MsgProcessRevoke task = new MsgProcessRevoke(mContext, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Bundle recvData = msg.getData();

                        Bundle replyData = new Bundle();
                        replyData.putString("DATA_KEY_DEREG_TOKEN", recvData.getString("DATA_KEY_AUTH_TOKEN"));
                        replyData.putString("DATA_KEY_VERSION", "0107");
                        // The row is deleted by the site, service and tech that MsgProcessRevoke
                        // returns. DATA_KEY_DEREG_TOKEN in the reply is that bundle's
                        // DATA_KEY_AUTH_TOKEN.
                        String siteCode = recvData.getString("DATA_KEY_SITE_CODE");
                        String svcCode = recvData.getString("DATA_KEY_SVC_CODE");
                        String authTechCode = recvData.getString("DATA_KEY_AUTH_TECH_CODE");

                        try {
                            deleteENidcn(mContext, siteCode, svcCode, authTechCode, null, null);
                        } catch (KFTCBioOpenException e) {
                            KFTCBioOpenDebug.print("[processOpenDeReg] Error : Database Delete Fail");
                            sendErrorCode(mContext, -4103);
                            return false;
                        }
                        completeListener("0000", replyData);
                        return false;
                    }
                });
                task.execute(recvData);

                return false;
            }
        });
        connThread.execute(reqData);
    }

    /**
     * 개인키를 AES 로 암호화하고 해쉬를 붙인 뒤 디바이스 ID 로 ARIA 암호화하여 DB에 저장하는 메소드
     *
     * @param authTechCode
     * @param validKey     : 인증값과 랜덤값의 해쉬
     * @param privKey      : 개인키(HEX)
     */
    private void savePrivKeyWithEnc(String authTechCode, byte[] validKey, String privKey) throws KFTCBioOpenExceptionCrypto {
        // Encrypts in two layers. The private key bytes are AES-encrypted under part of validKey,
        // and the hex SHA-256 of the private key hex is appended. The whole string is then
        // encrypted with ariaEnc under part of the device ID, and writeEncPrivKey stores it under
        // the tech code. Any failure is rethrown as KFTCBioOpenExceptionCrypto with the original
        // message.
        try {
            byte[] em2 = null;

            // 해쉬값의 뒤 16byte가 키로 사용되고 IV는 0으로 유지된다.
            byte[] keyValue = new byte[16];
            byte[] iv = new byte[16];
            System.arraycopy(validKey, 0, keyValue, 0, 16);
            // The second copy overwrites the first, so the AES key is validKey bytes 16 to 31.
            // validKey must be at least 32 bytes, which is exactly the length of a SHA-256 output.
            System.arraycopy(validKey, 16, keyValue, 0, 16);
            String ePrivKey = KFTCBioOpenCrypto.aesEncrypt(keyValue, iv, KFTCBioOpenUtil.hexDecode(privKey));

            // 암호화 된 값과 개인키 값의 hash 값(HEX)을 붙인다.
            String hPrivKey = KFTCBioOpenUtil.hexEncode(KFTCBioOpenCrypto.sha256(privKey));
            // A SHA-256 hex string is 64 characters, the fixed suffix length that
            // readPrivKeyWithDec strips.
            String ePrivKeyWithHash = new StringBuilder().insert(0, ePrivKey).append(hPrivKey).toString();

            KFTCBioOpenDebug.print("ePrivKey : " + ePrivKey);
            KFTCBioOpenDebug.print("hPrivKey : " + hPrivKey);

            // 디바이스 ID 의 뒤 16byte를 키로 하여 ARIA 암호화한다. (IV는 0)
            String deviceId = KFTCBioOpenDeviceInfo.getDeviceId(mContext);
            byte[] deviceIdHex = KFTCBioOpenUtil.hexDecode(deviceId);
            keyValue = new byte[16];
            iv = new byte[16];

            System.arraycopy(deviceIdHex, 0, keyValue, 0, 16);
            // Again the second copy wins, so the ariaEnc key is bytes 16 to 31 of the decoded
            // device ID. A device ID shorter than 64 hex characters makes arraycopy throw, and the
            // catch wraps that.
            System.arraycopy(deviceIdHex, 16, keyValue, 0, 16);
            em2 = KFTCBioOpenCrypto.ariaEnc(keyValue, iv, ePrivKeyWithHash.getBytes());
            KFTCBioOpenDebug.print("save em2 : " + KFTCBioOpenUtil.hexEncode(em2));

            // 최종 암호화 된 값을 DB에 저장한다.
            KFTCBioOpenDBManager.writeEncPrivKey(mContext, authTechCode, em2);
        } catch (Throwable e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    /**
     * DB의 암호화 된 개인키를 복호화하여 전달하는 메소드
     *
     * @param authTechCode
     * @param keyValue : 인증값과 랜덤값의 해쉬
     * @return
     */
    private byte[] readPrivKeyWithDec(String authTechCode, byte[] keyValue) throws KFTCBioOpenExceptionCrypto {
        // Reverses savePrivKeyWithEnc. It reads em2 and decrypts it with ariaDec under bytes 16 to
        // 31 of the device ID. It then splits off the 64-character hash suffix and AES-decrypts
        // the hex-decoded rest under bytes 16 to 31 of keyValue. Callers feed the result to
        // PKCS8EncodedKeySpec.
        try {
            byte[] em2 = KFTCBioOpenDBManager.readRsaPrivateKey(mContext, authTechCode);
            KFTCBioOpenDebug.print("read em2 : " + KFTCBioOpenUtil.hexEncode(em2));

            String deviceId = KFTCBioOpenDeviceInfo.getDeviceId(mContext);
            byte[] deviceIdHex = KFTCBioOpenUtil.hexDecode(deviceId);
            byte[] key = new byte[16];
            byte[] iv = new byte[16];

            // 디바이스 ID 의 뒤 16byte가 키로 사용되고 IV는 0으로 유지된다.
            System.arraycopy(deviceIdHex, 0, key, 0, 16);
            System.arraycopy(deviceIdHex, 16, key, 0, 16);
            byte[] em2Dec = KFTCBioOpenCrypto.ariaDec(key, iv, em2);

            String ePrivKeyWithHash = new String(em2Dec);
            // Example: a 200-character decrypted string splits into 136 characters of AES
            // ciphertext hex and a 64-character hash. Fewer than 64 characters makes substring
            // throw, which is wrapped below.
            String ePrivKey = ePrivKeyWithHash.substring(0, ePrivKeyWithHash.length() - 64);
            String hPrivKey = ePrivKeyWithHash.substring(ePrivKeyWithHash.length() - 64);

            KFTCBioOpenDebug.print("ePrivKey : " + ePrivKey);
            KFTCBioOpenDebug.print("hPrivKey : " + hPrivKey);

            key = new byte[16];
            iv = new byte[16];

            // 해쉬값의 뒤 16byte가 키로 사용되고 IV는 0으로 유지된다.
            System.arraycopy(keyValue, 0, key, 0, 16);
            System.arraycopy(keyValue, 16, key, 0, 16);
            // A keyValue derived from a different PIN, pattern or finger value gives a different
            // AES key here, so the output differs from the stored key or the call throws.
            byte[] em1 = KFTCBioOpenCrypto.aesDecrypt(key, iv, KFTCBioOpenUtil.hexDecode(ePrivKey));

            KFTCBioOpenDebug.print("em1 : " + KFTCBioOpenUtil.hexEncode(em1));
            return em1;
        } catch (Throwable e) {
            throw new KFTCBioOpenExceptionCrypto(e.getMessage());
        }
    }

    /**
     * FIDO 등록 시 지문 보안 매체를 포함하여 처리하는 메소드
     *
     * @param reqData
     */
    private void fingerRegProcess(final Bundle reqData) {
        // On API 23 and below, the key pair is made here and the activity's authToken protects it
        // the way a PIN would. Above that, the activity supplies a Cipher and the public key, and
        // this class stores no private key. In both cases the Handler is prepared before the
        // activity starts.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            KFTCBioOpenDebug.print("[reqBioOpenReg] Start Finger Auth(M)");
            final String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
            // This Handler reads privateKey when the finger result arrives. That field is filled
            // by genRsaKeyPair, which is started just below.
            openActivityHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        KFTCBioOpenFingerActivity.finishActivity();
                        Bundle returnMsg = msg.getData();
                        String resultCode = returnMsg.getString("resultCode");
                        if (resultCode.equals("000")) {
                            String authToken = returnMsg.getString("authToken");
                            // The default-charset bytes of authToken take the place of the PIN,
                            // and authentication converts it the same way.
                            byte[] fingerValue = authToken.getBytes();
                            // 랜덤 값 16byte 생성
                            try {
                                byte[] randomValue = saveRandomValue(authTechCode);

                                // 지문 + 랜덤 값 병합
                                byte[] fingerWithRandomValue = new byte[fingerValue.length + randomValue.length];
                                System.arraycopy(fingerValue, 0, fingerWithRandomValue, 0, fingerValue.length);
                                System.arraycopy(randomValue, 0, fingerWithRandomValue, fingerValue.length, randomValue.length);

                                // 병합 값 2회 해쉬하여 VALID TOKEN 으로 사용
                                reqData.putString("DATA_KEY_VALID_TOKEN", KFTCBioOpenUtil.hexEncode(KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(fingerWithRandomValue))));

                                // 개인키 DB 저장
                                savePrivKeyWithEnc(authTechCode, KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(fingerWithRandomValue)), privateKey);
                            } catch (Exception e) {
                                KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Priv Key save fail " + e.getMessage());
                                sendErrorCode(mContext, -4203);
                                return false;
                            }
                            Cipher decryptCipher = null;
                            try {
                                decryptCipher = KFTCBioOpenCrypto.getRsaDecryptCipher(KFTCBioOpenUtil.hexDecode(privateKey));
                                // RegToken 생성
                                String regToken = KFTCBioOpenCrypto.generateRegToken();
                                reqData.putString("DATA_KEY_REG_TOKEN", regToken);
                            } catch (Exception e) {
                                KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Creating Cipher Object Fail" + e.getMessage());
                                sendErrorCode(mContext, -4203);
                                return false;
                            }
                            processOpenReg(reqData, decryptCipher);
                        } else {
                            KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Fingerprint Authenticator Error");
                            sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                        }
                    } catch (Throwable e) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Finger Error Unknown:" + e.getMessage());
                        sendErrorCode(mContext, -4399);
                    }
                    return false;
                }
            });

            genRsaKeyPair(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Bundle recvData = msg.getData();
                    return false;
                }
            }));
        }else {
            KFTCBioOpenDebug.print("[reqBioOpenReg] Start Finger Auth");
            openActivityHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    KFTCBioOpenFingerActivity.finishActivity();
                    Bundle returnMsg = msg.getData();
                    // The activity's bundle is merged into reqData before clear() empties it.
                    // Clearing first would lose resultCode and the other returned values.
                    reqData.putAll(returnMsg);
                    String resultCode = returnMsg.getString("resultCode");
                    returnMsg.clear();
                    if (resultCode.equals("000")) {

                        // msg.obj is the Cipher set up by the activity. processOpenReg uses it to
                        // open the E_NIDCN that the server returns.
                        Cipher decryptCipher = (Cipher) msg.obj;
                        String regToken = KFTCBioOpenCrypto.generateRegToken();
                        reqData.putString("DATA_KEY_REG_TOKEN", regToken);
                        // publicKey comes from the activity because no key pair is generated on
                        // this path. privateKey stays as clearVariables left it.
                        publicKey = KFTCBioOpenFingerActivity.getPubkey();
                        processOpenReg(reqData, decryptCipher);

                    } else {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error :  Fingerprint Authenticator Error");
                        sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                    }

                    return false;
                }
            });
        }
        KFTCBioOpenFingerActivity.setOpenActivityHandler(openActivityHandler);
        KFTCBioOpenFingerActivity.setReqData(reqData);
        Intent intent = new Intent(mContext, KFTCBioOpenFingerActivity.class);
        // Marks this launch as REG, whereas the authentication and deregistration paths send AUTH.
        intent.putExtra("DATA_KEY_BIZ_CODE", "REG");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    /**
     * Same registration steps as the PIN path, with the pattern screen's resultData in place of
     * the PIN. Key generation and the pattern screen start together, and the result Handler reads
     * privateKey when the pattern arrives.
     */
    private void patternRegProcess(final Bundle reqData) {
        final String authTechCode = reqData.getString("DATA_KEY_AUTH_TECH_CODE");
        openActivityHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle returnMsg = msg.getData();
                byte[] patternValue = returnMsg.getByteArray("resultData");
                String resultCode = returnMsg.getString("resultCode");
                // A non-000 result is mapped by convertFingerError and ends the request without
                // storing anything.
                if (resultCode.equals("000")) {
                    // 랜덤 값 16byte 생성
                    try {
                        byte[] randomValue = saveRandomValue(authTechCode);

                        // 패턴 + 랜덤 값 병합
                        byte[] patternWithRandomValue = new byte[patternValue.length + randomValue.length];
                        System.arraycopy(patternValue, 0, patternWithRandomValue, 0, patternValue.length);
                        System.arraycopy(randomValue, 0, patternWithRandomValue, patternValue.length, randomValue.length);

                        // 병합 값 2회 해쉬하여 VALID TOKEN 으로 사용
                        reqData.putString("DATA_KEY_VALID_TOKEN", KFTCBioOpenUtil.hexEncode(KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(patternWithRandomValue))));

                        // 개인키 DB 저장
                        savePrivKeyWithEnc(authTechCode, KFTCBioOpenCrypto.sha256(KFTCBioOpenCrypto.sha256(patternWithRandomValue)), privateKey);
                    } catch (Exception e) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Priv Key save fail " + e.getMessage());
                        sendErrorCode(mContext, -4203);
                        return false;
                    }

                    Cipher decryptCipher = null;
                    try {
                        decryptCipher = KFTCBioOpenCrypto.getRsaDecryptCipher(KFTCBioOpenUtil.hexDecode(privateKey));
                        // RegToken 생성
                        String regToken = KFTCBioOpenCrypto.generateRegToken();
                        reqData.putString("DATA_KEY_REG_TOKEN", regToken);
                    } catch (Exception e) {
                        KFTCBioOpenDebug.print("[reqBioOpenReg] Error : Creating Cipher Object Fail" + e.getMessage());
                        sendErrorCode(mContext, -4203);
                        return false;
                    }

                    processOpenReg(reqData, decryptCipher);
                } else {
                    KFTCBioOpenDebug.print("[reqBioOpenAuth] Error :  Pattern Authenticator Error");
                    sendErrorCode(mContext, KFTCBioOpenErrorCode.convertFingerError(resultCode));
                }
                return false;
            }
        });

        genRsaKeyPair(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle recvData = msg.getData();
                return false;
            }
        }));
        KFTCBioOpenPatternActivity.setOpenActivityHandler(openActivityHandler);
        KFTCBioOpenPatternActivity.setReqData(reqData);
        // patternReg launches the pattern screen after the Handler and reqData are set, so the
        // result always reaches the Handler built above.
        KFTCBioOpenPatternActivity.patternReg(mContext);
    }

    /**
     * 랜덤값을 생성하여 DB에 저장하는 메소드
     *
     * @param authTechCode
     */
    private byte[] saveRandomValue(String authTechCode) throws KFTCBioOpenExceptionCrypto {
        try {
            // Each registration makes a new 16-byte value and writes it under the tech code, and
            // authentication reads it back with readRandomValue. Any failure becomes a
            // KFTCBioOpenExceptionCrypto carrying no message.
            byte[] randomValue = KFTCBioOpenCrypto.generateRandomByte(16);
            KFTCBioOpenDBManager.writeRandomValue(mContext, authTechCode, randomValue);
            return randomValue;
        } catch (Exception e) {
            KFTCBioOpenExceptionCrypto exception = new KFTCBioOpenExceptionCrypto();
            throw exception;
        }
    }

    /**
     * DB에 저장되어 있는 랜덤값을 읽어 오는 메소드
     *
     * @param authTechCode
     * @return
     */
    private byte[] readRandomValue(String authTechCode) throws KFTCBioOpenExceptionCrypto {
        try {
            // Any failure, such as a database read that throws, becomes
            // KFTCBioOpenExceptionCrypto. The PIN and pattern callers count that as a failed
            // attempt.
            byte[] randomvalue = KFTCBioOpenDBManager.readRandomValue(mContext, authTechCode);
            return randomvalue;
        } catch (Exception e) {
            KFTCBioOpenExceptionCrypto exception = new KFTCBioOpenExceptionCrypto();
            throw exception;
        }
    }

    /**
     * RSA 키쌍을 생성하는 AsyncTask
     */
    class KFTCBioCryptoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Generates one RSA pair with the default KeyPairGenerator settings in doInBackground and
         * hands the hex-encoded keys to the callback on that background thread. privKey and pubKey
         * keep the encoded bytes for the task's lifetime.
         */
        public byte[] privKey = null;
        public byte[] pubKey = null;

        private Context context;
        private Handler.Callback callback = null;

        public KFTCBioCryptoTask(Context context, Handler.Callback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * On failure, -4201 is sent from this background thread, but the callback still runs with
         * a Message that holds no data. Message.getData then creates an empty Bundle, so
         * genRsaKeyPair stores empty strings and forwards the message.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                KFTCBioOpenDebug.print("[KFTCBioCryptoTask] RSA Key Generate(Async)");
                KFTCBioOpenDebug.print("[KFTCBioCryptoTask] RSA Key Generate Start");
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                KFTCBioOpenDebug.print("[KFTCBioCryptoTask] Use Default Provider");
                PublicKey publickey = keyPair.getPublic();
                PrivateKey privateKey = keyPair.getPrivate();
                pubKey = publickey.getEncoded();
                privKey = privateKey.getEncoded();
            } catch (Throwable e) {
                KFTCBioOpenDebug.print("[Crypto Task] Error : " + e.getMessage());
                sendErrorCode(mContext, -4201);
            }
            Message message = new Message();
            try {
                if (privKey != null && pubKey != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("DATA_KEY_PRIVKEY", KFTCBioOpenUtil.hexEncode(privKey));
                    bundle.putString("DATA_KEY_PUBKEY", KFTCBioOpenUtil.hexEncode(pubKey));
                    message.setData(bundle);
                }
            } catch (Throwable e) {
                KFTCBioOpenDebug.print("[KFTCBioCryptoTask] " + e.getMessage() + " ==> exit without response");
            }
            // The callback is called directly rather than posted, so it runs on the AsyncTask
            // worker thread.
            if (callback != null) {
                callback.handleMessage(message);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Nothing runs on the main thread when the task ends; all results flow through the
         * callback.
         */
        @Override
        public void onPostExecute(Void aVoid) {
        }
    }

    /**
     * RSA 키쌍을 생성하여 멤버에 저장한 후 핸들러에 전달
     *
     * @param handler  : 호출 결과 리턴 핸들러
     */
    private void genRsaKeyPair(Handler handler) {
        // The inner callback runs on the AsyncTask thread. It stores the keys in the fields first,
        // then forwards the same Message to the caller's Handler, whose Looper thread runs the
        // caller's next step. That order is what lets those steps read privateKey.
        KFTCBioCryptoTask task = new KFTCBioCryptoTask(mContext, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    privateKey = bundle.getString("DATA_KEY_PRIVKEY", "");
                    publicKey = bundle.getString("DATA_KEY_PUBKEY", "");
                    // RSA Key Pair Debug
                    KFTCBioOpenDebug.print("DATA_KEY_PRIVKEY " + privateKey);
                    KFTCBioOpenDebug.print("DATA_KEY_PUBKEY " + publicKey);
                    handler.sendMessage(msg);
                } else {
                    KFTCBioOpenDebug.print("[genRsaKeyPair] Error :  Message is null");
                    sendErrorCode(mContext, -4201);
                    return false;
                }
                return false;
            }
        });
        // execute() queues on AsyncTask's serial executor, so key generation waits behind other
        // tasks started the same way.
        task.execute();
    }

    public void setPatternView(FragmentActivity activity, Handler handler, String siteCode, String svcCode, int patternDotCnt) {
        // Path visibility comes from a resource, and the next overload takes the color and width
        // from resources as well.
        setPatternView(activity, handler, siteCode, svcCode, patternDotCnt, mContext.getResources().getBoolean(R.bool.kftc_pattern_path_visible));
    }

    /**
     * The holder class creates the instance the first time getInstance reads it, and JVM class
     * initialization ensures that happens once, even with concurrent first calls.
     */
    private static class Singleton {
        private static final KFTCBioOpenManager instance = new KFTCBioOpenManager();
    }
}
