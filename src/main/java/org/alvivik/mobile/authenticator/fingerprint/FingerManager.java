/*
 * Wraps the platform fingerprint API so a caller can register, verify and deregister, or run an
 * RSA sign, encrypt or decrypt step behind a fingerprint prompt, with each outcome reported as a
 * string result code to an Android Handler. Construction runs initClass, which derives the
 * key-store and preference names from an optional prefix and checks the device, building the key
 * store and dialog only when every check passes. Each operation then prepares a Cipher or
 * Signature from the key store, wraps it in a CryptoObject, shows the dialog and hands both to a
 * FingerprintCallback through fingerAuth. Handler, context, preference access and key names are
 * static, so a new instance replaces them for all instances.
 */
package org.alvivik.mobile.authenticator.fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.FingerprintManager.CryptoObject;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.core.app.ActivityCompat;

import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.fingerprint.callback.FingerprintCallback;
import org.alvivik.mobile.authenticator.fingerprint.data.FingerprintKeyStore;
import org.alvivik.mobile.authenticator.fingerprint.exception.FingerprintException;
import org.alvivik.mobile.authenticator.fingerprint.ui.FingerprintDialog;
import org.alvivik.mobile.data.source.SharedPreferenceDAO;

// 지문 관리 class
public class FingerManager {

    /**
     * Stays null when initClass returns early; every method that shows it first checks
     * fingerprintKeyStore, which is null in exactly the same cases.
     */
    FingerprintDialog fingerprintDialog;
    /**
     * Receives results through sendHandleMessage; it is cleared after the first result, so each
     * handler supplied by a construction gets at most one message.
     */
    private static Handler mHandler;
    private static Context mContext;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    /**
     * Null whenever a device check or key-store construction failed; the public operations test it
     * and then do nothing.
     */
    private FingerprintKeyStore fingerprintKeyStore;
    /**
     * Static and replaced on every construction; handed out through getSharedPreferenceDAO.
     */
    private static SharedPreferenceDAO sharedPreferenceDAO;
    private static String bizName = "";

    // 각 FINGERPRINT NAME
    private static String keyStoreKeyName;   // keystore key name
    private static String keyStoreIvName;   // keystore iv name
    private static String sharedPreferenceKeyName;   // sharedPreference key name

    /**
     * Static flag written and read only through setUserCancel and getUserCancel; nothing in this
     * class sets it by itself.
     */
    private static boolean userCancel; // 해당 객체의 인증 취소를 기록함

    public FingerManager(Context context, Handler handler){
        this.initClass("", context,handler);
    }

    public FingerManager(String bizName, Context context, Handler handler){
        this.initClass(bizName, context,handler);
    }

    // 초기 값 등록 및 지문 정책등록을 수행한다
    private void initClass(String bizName, Context context, Handler handler ){
        // The checks run in a fixed order and stop at the first failure, so a device lacking both
        // a sensor and a secure lock screen reports only 305; any early return leaves
        // fingerprintKeyStore and fingerprintDialog null.
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] Authenticator Start");

        // Static, so constructing another FingerManager redirects the context and handler used by
        // every instance's later results.
        FingerManager.mContext = context;
        FingerManager.mHandler = handler;
        // Built before the device checks, so getSharedPreferenceDAO works even when a check fails.
        sharedPreferenceDAO = new SharedPreferenceDAO(context);

        // 초기값 설정
        setKeyStoreKeyName(bizName + "kftcAstFingerKey");
        // The prefix is put in front of each fixed suffix, e.g. bizName "abc" gives the keystore
        // key name "abckftcAstFingerKey"; the two-argument constructor passes "" so the bare
        // suffixes are used.
        setKeyStoreIvName(bizName + "kftcAstFingerIV");
        setSharedPreferenceKeyName(bizName + "kftcAstFingerTokem");

        CommonRepository.getLogUtil().info("[KFTC Fingerprint] FINGERPRINT_KEY_NAME : "+getKeyStoreKeyName());
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] FINGERPRINT_IV_NAME : "+getKeyStoreIvName());
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] FINGERPRINT_AUTH_TOKEN : "+getSharedPreferenceKeyName());

        // 지문 정책 등록
        keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);

        // Codes sent on failure: 305 no sensor, 304 no secure lock screen, 302 USE_FINGERPRINT not
        // granted, 303 no enrolled fingerprints.
        if(!fingerprintManager.isHardwareDetected()){
            // 지문센서를 사용할 수 없음
            sendHandleMessage("305", null,null);
            return;

        } else if (!keyguardManager.isKeyguardSecure()) {
            // 기기 보안설정에 대한 사용이 지정되지 않음
            sendHandleMessage("304", null,null);
            return;

        } else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // 지문 인식 권한이 없음
            sendHandleMessage("302", null,null);
            return;

        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            // 지문 정보가 등록되어 있지 않음
            sendHandleMessage("303", null,null);
            return;
        }else{
            try {
                // A FingerprintException here reports 399 with its message and leaves the instance
                // without a key store, so later calls do nothing.
                fingerprintKeyStore = new FingerprintKeyStore();
            } catch (FingerprintException e) {
                sendHandleMessage("399", null,e.getMessage());
                return;
            }
        }
        fingerprintDialog = new FingerprintDialog(context);
    }

    /**
     * Registers with no secure value; the callback is given null.
     */
    public void fingerprintReg(){
        fingerprintReg(null);
    }

    // 지문 등록 함수
    public void fingerprintReg(byte[] secureValue) {
        // Key generation runs before the encrypting cipher is prepared; either step failing
        // reports 399 with the exception message and no dialog is shown.
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintReg() start");

        if(fingerprintKeyStore != null){
            // 키생성
            Cipher encCipher;
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintReg() Generate SecureKey");
            try {
                fingerprintKeyStore.generateKey();
                CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintReg() Init Encrypt Cipher");
                // 암호화 관련 초기화 및 인가 수행
                encCipher = fingerprintKeyStore.cipherEncInit();

            } catch (FingerprintException e) {
                sendHandleMessage("399", null,e.getMessage());
                return;
            }

            FingerprintCallback fingerprintCallback = new FingerprintCallback(mContext, "reg");
            // Stored on the callback before authentication starts, so it is in place when the
            // callback handles the result.
            fingerprintCallback.setSecureValue(secureValue);
            CryptoObject cryptoObject = new CryptoObject(encCipher);

            // The dialog is shown before listening starts; sendHandleMessage dismisses it when a
            // result is sent.
            fingerprintDialog.show();
            this.fingerAuth(fingerprintCallback, cryptoObject);
        }
    }

    // 지문 인증을 수행한다
    public void fingerprintAuth(){
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintAuth() start");

        if(fingerprintKeyStore != null){
            Cipher decCipher;

            // cipher 초기화 및 인가 수행
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintAuth() Init Decrypt Cipher");
            try {
                // A null cipher ends the call with no result message and no dialog.
                decCipher = fingerprintKeyStore.cipherDecInit();
                if(decCipher == null)
                    return;
            } catch (Throwable e) {
                // The cause of the thrown error selects the code: a cause whose message is exactly
                // "Only SecretKey is supported" gives 306, a KeyPermanentlyInvalidatedException
                // cause gives 301, anything else 399 without an error message.
                if("Only SecretKey is supported".equals(e.getCause().getMessage())){
                    // KeyStore 문제 [306]
                    sendHandleMessage("306", null,null);

                }else if (e.getCause() instanceof KeyPermanentlyInvalidatedException) {
                    sendHandleMessage("301", null,null);

                } else {
                    sendHandleMessage("399", null,null);
                }
                return;
            }

            FingerprintCallback fingerprintCallback = new FingerprintCallback(mContext, "auth");
            CryptoObject cryptoObject = new CryptoObject(decCipher);

            fingerprintDialog.show();
            this.fingerAuth(fingerprintCallback, cryptoObject);
        }
    }

    // 지문 해지를 수행한다
    public void fingerprintDeReg(){
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintDeReg() start");

        if(fingerprintKeyStore != null){
            Cipher decCipher;

            // cipher 초기화 및 인가 수행
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintDeReg() Init Decrypt Cipher");
            // Only FingerprintException is caught here and every such failure reports 399 with its
            // message, so no 306 or 301 distinction is made.
            try {
                // 암호화 관련 초기화 및 인가 수행
                decCipher = fingerprintKeyStore.cipherDecInit();

            } catch (FingerprintException e) {
                sendHandleMessage("399", null,e.getMessage());
                return;
            }

            FingerprintCallback fingerprintCallback = new FingerprintCallback(mContext, "deReg");
            CryptoObject cryptoObject = new CryptoObject(decCipher);

            fingerprintDialog.show();

            // 인증 메시지 변경
            FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_dereg);

            this.fingerAuth(fingerprintCallback, cryptoObject);
        }
    }

    // 지문 해지를 수행한다 앱 강제 해지
    public void fingerprintDeRegForce(){
        // Removes the registration without a fingerprint prompt: the keystore key named by
        // getKeyStoreKeyName is deleted, then the token and IV preference entries, and 000 is sent
        // only if none of this threw.
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintDeRegForce() start");

        if(fingerprintKeyStore != null){
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintDeRegForce() Delete Key");
            try {
                FingerprintKeyStore.deleteKey(getKeyStoreKeyName());

                // This local DAO shadows the static field; both are built from the same static
                // context.
                SharedPreferenceDAO sharedPreferenceDAO = new SharedPreferenceDAO(mContext);
                sharedPreferenceDAO.remove(getSharedPreferenceKeyName());
                sharedPreferenceDAO.remove(getKeyStoreIvName());

            } catch (FingerprintException e) {
                sendHandleMessage("399", null,e.getMessage());
                return;
            }

            sendHandleMessage("000", null,null);
        }
    }


    // RSA KEY 생성
    public void generateRsaKey(){

        // With no keystore nothing is done; the failure was already reported by initClass.
        if(fingerprintKeyStore == null)
            return;
        // Only a failure reaches the handler, as 399 with its message; success sends no message.
        try {
            fingerprintKeyStore.generateRsaKey();
        } catch (FingerprintException e) {
            sendHandleMessage("399", null,e.getMessage());
        }
    }

    // RSA PUBLIC KEY 전달을 수행한다.
    public PublicKey getRsaPubKey(){

        // With no keystore the caller receives null; initClass already reported why.
        if(fingerprintKeyStore == null)
            return null;
        try {
            // A failure sends 399 and also returns null, so the caller sees null both for a
            // missing key store and for a failed lookup.
            return fingerprintKeyStore.getPubKey();
        } catch (FingerprintException e) {
            sendHandleMessage("399", null,e.getMessage());
            return null;
        }
    }

    // RSA 지문 전자서명을 수행한다
    public void fingerprintRsaSign(){
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintRsaSign() start");

        if(fingerprintKeyStore != null){
            Signature rsaSignature;

            // signature 초기화 및 인가 수행
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintRsaSign() signature");
            try {
                // Same cause-based mapping as fingerprintAuth: 306, 301, or 399 without a message;
                // a null signature returns with no message.
                rsaSignature = fingerprintKeyStore.getRsaSignature();

                if(rsaSignature == null)
                    return;
            } catch (Throwable e) {
                e.printStackTrace();
                // Only SecretKey is supported
                if ("Only SecretKey is supported".equals(e.getCause().getMessage())) {
                    // KeyStore 문제 [306]
                    sendHandleMessage("306", null,null);

                } else if (e.getCause() instanceof KeyPermanentlyInvalidatedException) {
                    // 등록한 지문 정보가 유효하지 않음 [301]
                    sendHandleMessage("301", null,null);

                } else {
                    sendHandleMessage("399", null,null);
                }
                return;
            }

            FingerprintCallback fingerprintCallback = new FingerprintCallback(mContext, "sign");
            // A Signature CryptoObject goes through the same fingerAuth path as the cipher
            // operations.
            CryptoObject cryptoObject = new CryptoObject(rsaSignature);

            fingerprintDialog.show();
            this.fingerAuth(fingerprintCallback, cryptoObject);
        }
    }

    // RSA 복호화를 수행한다
    public void fingerprintRsaDec(){
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintRsaDec() start");

        if(fingerprintKeyStore != null){
            Cipher rsaDecCipher;

            // cipher 초기화 및 인가 수행
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintRsaDec() Init Decrypt Cipher");
            try {
                // Here any FingerprintException other than the 306 case maps to 301, while any
                // other exception reports 399 with its message.
                rsaDecCipher = fingerprintKeyStore.cipherRsaDecInit();

                if(rsaDecCipher == null)
                    return;
            } catch(FingerprintException fingerprintException){
                if ("Only SecretKey is supported".equals(fingerprintException.getCause().getMessage())) {
                    sendHandleMessage("306", null,null);
                }else{
                    sendHandleMessage("301", null,null);
                }
                return;

            } catch (Exception e) {
                sendHandleMessage("399", null,e.getMessage());
                return;
            }

            FingerprintCallback fingerprintCallback = new FingerprintCallback(mContext, "rsaDec");
            CryptoObject cryptoObject = new CryptoObject(rsaDecCipher);

            fingerprintDialog.show();
            this.fingerAuth(fingerprintCallback, cryptoObject);
        }
    }

    // RSA 암호화를 수행한다
    // 평문을 전달받아 RSA 암호화를 수행한다 그러므로 초기화 벡터가 없는 상태이다.
    public void fingerprintRsaEnc(){
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintRsaDec() start");

        if(fingerprintKeyStore != null){
            Cipher rsaEncCipher;

            // cipher 초기화 및 인가 수행
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] fingerprintRsaDec() Init Decrypt Cipher");
            try {
                // Same error mapping as fingerprintRsaDec: 306 for the "Only SecretKey is
                // supported" cause, 301 for any other FingerprintException, 399 with the message
                // for other exceptions.
                rsaEncCipher = fingerprintKeyStore.cipherRsaEncInit();

                if(rsaEncCipher == null)
                    return;
            } catch(FingerprintException fingerprintException){
                if ("Only SecretKey is supported".equals(fingerprintException.getCause().getMessage())) {
                    sendHandleMessage("306", null,null);
                }else{
                    sendHandleMessage("301", null,null);
                }
                return;

            } catch (Exception e) {
                sendHandleMessage("399", null,e.getMessage());
                return;
            }

            FingerprintCallback fingerprintCallback = new FingerprintCallback(mContext, "rsaDec");
            CryptoObject cryptoObject = new CryptoObject(rsaEncCipher);

            fingerprintDialog.show();
            this.fingerAuth(fingerprintCallback, cryptoObject);
        }
    }

    /**
     * Returns the DAO from the most recent construction, or null before any FingerManager has been
     * built.
     */
    public static SharedPreferenceDAO getSharedPreferenceDAO(){
        return sharedPreferenceDAO;
    }

    // 결과를 전달처리 한다
    public static void sendHandleMessage(String resultCode, String authToken, Object obj, String errorMsg){
        // Sends one result with what 0 and obj as payload, plus a Bundle holding "resultCode",
        // with "authToken" and "errorMessage" added only when non-null, then dismisses the dialog.
        try {
            // 핸들러는 한 번만 사용한다
            Handler sendHandler = mHandler;
            // The handler is read and cleared first, so each handler gets one message; a later
            // call finds null, the send throws, the empty catch drops it and the dialog is left as
            // it is.
            mHandler = null;

            Message msg = Message.obtain(sendHandler, 0, obj);
            Bundle bundle = new Bundle();

            if (authToken != null) {
                bundle.putString("authToken", authToken);
            }
            bundle.putString("resultCode", resultCode);

            if (errorMsg != null) {
                bundle.putString("errorMessage", errorMsg);
            }

            msg.setData(bundle);
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] Result Code : " + resultCode);

            sendHandler.sendMessage(msg);
            FingerprintDialog.dismissDialog();

        } catch (Throwable e1) {
        }
    }

    // 오버로딩
    public static void sendHandleMessage(String resultCode, String authToken,  String errorMsg){
        // Omits the payload object; every call in this class uses this form.
        sendHandleMessage(resultCode,authToken,null,errorMsg);
    }

    /**
     * Starts listening through the callback; a null CryptoObject does nothing, though every caller
     * here passes a newly built one.
     */
    public void fingerAuth(FingerprintCallback fingerprintCallback, CryptoObject cryptoObject) {
        if(cryptoObject != null) {
            fingerprintCallback.startAuth(fingerprintManager, cryptoObject);
        }
    }

    /**
     * Static, so one flag is shared by all instances and by callers without an instance.
     */
    public static void setUserCancel(boolean userCancel) {
        FingerManager.userCancel = userCancel;
    }

    public static boolean getUserCancel() {
        return FingerManager.userCancel;
    }

    /**
     * Read by fingerprintDeRegForce to choose which keystore key to delete.
     */
    public static String getKeyStoreKeyName() {
        return keyStoreKeyName;
    }

    /**
     * The names are static, so a FingerManager built with a different prefix changes the names
     * that every other instance and static caller then uses.
     */
    public static void setKeyStoreKeyName(String keyStoreKeyName) {
        FingerManager.keyStoreKeyName = keyStoreKeyName;
    }

    public static String getKeyStoreIvName() {
        return keyStoreIvName;
    }

    public static void setKeyStoreIvName(String keyStoreIvName) {
        FingerManager.keyStoreIvName = keyStoreIvName;
    }

    public static String getSharedPreferenceKeyName() {
        return sharedPreferenceKeyName;
    }

    public static void setSharedPreferenceKeyName(String sharedPreferenceKeyName) {
        FingerManager.sharedPreferenceKeyName = sharedPreferenceKeyName;
    }
}
