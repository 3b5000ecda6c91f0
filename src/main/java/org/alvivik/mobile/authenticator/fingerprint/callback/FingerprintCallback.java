/*
 * Turns the platform's fingerprint authentication callbacks into result codes sent through
 * FingerManager.sendHandleMessage, and updates FingerprintDialog's message, colour and image along
 * the way. The constructor stores a context and a mode string in static fields, and startAuth
 * starts listening with a CryptoObject. onAuthenticationSucceeded then branches on the mode: reg
 * encrypts a random value into shared preferences, auth decrypts it, deReg deletes the key and the
 * stored entries, and sign or rsaDec hand on the unlocked Signature or Cipher. Every field is
 * static, so the most recently constructed instance sets the context and mode that all callbacks
 * use.
 */
package org.alvivik.mobile.authenticator.fingerprint.callback;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.security.Signature;

import javax.crypto.Cipher;

import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.fingerprint.FingerManager;
import org.alvivik.mobile.authenticator.fingerprint.R;
import org.alvivik.mobile.authenticator.fingerprint.data.FingerprintKeyStore;
import org.alvivik.mobile.authenticator.fingerprint.exception.FingerprintException;
import org.alvivik.mobile.authenticator.fingerprint.ui.FingerprintDialog;
import org.alvivik.mobile.authenticator.fingerprint.util.FingerprintCryptoUtil;
import org.alvivik.mobile.data.source.SharedPreferenceDAO;

public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Plain bytes that reg mode encrypts and then returns as its result. getSecureValue fills this
     * lazily, and because it is static it stays shared across instances until setSecureValue
     * replaces it.
     */
    private static byte[] secureValue;
    private static Context appContext = null;
    private static String opMode;
    private static CancellationSignal cancellationSignal;
    /**
     * Starts empty and is set only by a successful auth. sign and rsaDec send whatever it holds at
     * that moment, so it is the empty string unless an auth succeeded earlier in the same process.
     */
    private static String authToken = "";
    private static String plainText;


    /**
     * Overwrites the shared static context and mode, so building a new callback also changes what
     * any earlier instance does when its callbacks fire.
     */
    public FingerprintCallback(Context ctx, String targetMode) {
        appContext = ctx;
        opMode = targetMode;
    }
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject ) {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] Start Fingerprint Auth");
        // The signal is created before the permission check, so cancelAuthenticate has a signal to
        // act on even if authentication never starts. Without the permission the method returns
        // quietly and this call triggers no callback.
        cancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags 0 and a null handler keep the platform defaults, and every outcome arrives on this
        // object's callback methods.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }
    /**
     * Static, so it cancels the signal from the last startAuth on any instance, and does nothing
     * before the first one. The platform then reports the cancellation through
     * onAuthenticationError.
     */
    public static void cancelAuthenticate(){
        if(cancellationSignal != null) {
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] Cancel Authenticate");
            cancellationSignal.cancel();
        }
    }

    /* onAuthenticationSucceeded callback 처리 로직 */
    /* reg : 랜덤 값을 암호화하여 Base64 인코딩 후 저장 */
    /* auth : 저장된 값을 복호화하여 전달 */
    /* deReg : 키스토어 키 및 저장 데이터 삭제 */
    /* sign, rsaDec : 인증된 Signature / Cipher 전달 */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] Fingerprint Success");

        // A mode that matches no branch logs success and sends no result code.
        if (opMode.equals("reg")) {
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] Reg Mode");
            // This is the cipher passed in the CryptoObject, now unlocked by the fingerprint, and
            // for reg it must be in encrypt mode.
            Cipher cipher = result.getCryptoObject().getCipher();
            try {
                SharedPreferenceDAO sharedPreferenceDAO = new SharedPreferenceDAO(appContext);

                // doFinal encrypts the secure value, generating it on first use, and URL-safe
                // Base64 turns the ciphertext into a string. auth decodes it with the same flag,
                // so the two steps round-trip.
                String encText = Base64.encodeToString(cipher.doFinal(getSecureValue()), Base64.URL_SAFE);

                CommonRepository.getLogUtil().info("[KFTC Fingerprint] Encrypt Text : " + encText);


                // Stored under the same preference key that auth reads. Decrypting also needs the
                // IV of this encryption, which FingerprintKeyStore.cipherEncInit saves separately.
                sharedPreferenceDAO.edit(FingerManager.getSharedPreferenceKeyName(), encText);

                Log.v("Finger", "Result encText : " + encText);

                FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_reg_success);
                FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorRegSuccess, appContext.getResources().newTheme()));

                // new Handler() binds to the calling thread's looper, so the result goes out 500
                // ms later on that thread and the success text shows first. The result carries the
                // plain secure value, not the ciphertext.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        FingerManager.sendHandleMessage("000", new String(getSecureValue()), null);
                    }
                }, 500);

            } catch (Exception e) {
                // Any failure in encryption, storage or the dialog update ends reg with 399 and
                // the exception message.
                FingerManager.sendHandleMessage("399", null, e.getMessage());
            }
        } else if (opMode.equals("auth")) {
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] Auth Mode");
            Cipher cipher = result.getCryptoObject().getCipher();
            try {
                SharedPreferenceDAO sharedPreferenceDAO = new SharedPreferenceDAO(appContext);

                // The authenticated cipher must have been initialised in decrypt mode with the IV
                // saved at reg. If nothing is stored, read returns null, Base64.decode throws, and
                // the catch below reports 399.
                byte[] decText = cipher.doFinal(Base64.decode(sharedPreferenceDAO.read(FingerManager.getSharedPreferenceKeyName(), null), Base64.URL_SAFE));

                // reg took the bytes with the platform default charset, which is UTF-8 on Android,
                // so the text comes back unchanged.
                authToken = new String(decText,"UTF-8");

                CommonRepository.getLogUtil().info("[KFTC Fingerprint] Auth Token decrypted");

                FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_auth_success);
                FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorAuthSuccess, appContext.getResources().newTheme()));
                // Unlike reg and deReg, this result is sent at once with no delay.
                FingerManager.sendHandleMessage("000", authToken, null);

            } catch (Exception e) {
                FingerManager.sendHandleMessage("399", null, e.getMessage());
            }
        } else if (opMode.equals("deReg")) {
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] DeReg Mode");
            result.getCryptoObject().getCipher();
            try {
                // When key deletion fails, 399 is sent and the stored data is left in place.
                FingerprintKeyStore.deleteKey(FingerManager.getKeyStoreKeyName());
            } catch (FingerprintException e) {
                FingerManager.sendHandleMessage("399", null, e.getMessage());
                return;
            }
            // The ciphertext and the IV cannot be used without the deleted key, so both preference
            // entries are cleared.
            SharedPreferenceDAO sharedPreferenceDAO = new SharedPreferenceDAO(appContext);

            sharedPreferenceDAO.remove(FingerManager.getSharedPreferenceKeyName());
            sharedPreferenceDAO.remove(FingerManager.getKeyStoreIvName());

            FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dereg_success);
            FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDeRegSuccess, appContext.getResources().newTheme()));

            // Same 500 ms delay as reg, but with no payload.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    FingerManager.sendHandleMessage("000", null, null);
                }
            }, 500);
        } else if(opMode.equals("sign") ) {
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] Signature Mode");
            Signature signature = result.getCryptoObject().getSignature();

            // No signing happens here: the Signature unlocked through the CryptoObject is handed
            // on as is, together with the static authToken.
            FingerManager.sendHandleMessage("000", authToken, signature, null);
        } else if(opMode.equals("rsaDec") ) {
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] RSA Decrypt Mode");
            Cipher cipher = result.getCryptoObject().getCipher();

           FingerManager.sendHandleMessage("000", authToken, cipher, null);
        }
    }

    /* onAuthenticationError callback 처리 로직 */
    /* 에러코드 5, 10 이외의 경우 다이얼로그 뷰를 lock 이미지로 변경 */
    /* 1초 후 결과 코드 전송 처리 */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] onAuthenticationError : " + errMsgId);
        // In reg mode any error ends registration, so the newly generated key is removed. If that
        // removal fails, 399 is sent and the branches below still send their own code as well.
        if (opMode.equals("reg")) {
            try{
                FingerprintKeyStore.deleteKey(FingerManager.getKeyStoreKeyName());
            } catch (FingerprintException e) {
                FingerManager.sendHandleMessage("399", null, e.getMessage());
            }
        }
        // 5 and 10 are FingerprintManager's FINGERPRINT_ERROR_CANCELED and
        // FINGERPRINT_ERROR_USER_CANCELED. Both send 010 and leave the dialog as it is. When the
        // signal was cancelled, FingerManager's user-cancel flag is also reset.
        if (errMsgId == 5) {
            if(cancellationSignal.isCanceled()) {
                FingerManager.sendHandleMessage("010", null, null);
                FingerManager.setUserCancel(false);
            } else {
                FingerManager.sendHandleMessage("010", null, null);

            }
        } else if(errMsgId == 10) {
            FingerManager.sendHandleMessage("010", null, null);
        } else if(errMsgId == 7) {
            FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_lock);
            FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogLock, appContext.getResources().newTheme()));
            FingerprintDialog.changeFingerImgLock();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_lock);
                    FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogLock, appContext.getResources().newTheme()));
                    FingerprintDialog.changeFingerImgLock();
                    FingerManager.sendHandleMessage("012", null, null);
                }
            }, 1000);
        } else {
            // Every other error code shows the same lock view and sends 011 after 1000 ms.
            FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_lock);
            FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogLock, appContext.getResources().newTheme()));
            FingerprintDialog.changeFingerImgLock();
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_lock);
                    FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogLock, appContext.getResources().newTheme()));
                    FingerprintDialog.changeFingerImgLock();
                    FingerManager.sendHandleMessage("011", null, null);
                }
            }, 1000);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] onAuthenticationHelp");

        // Shows the platform's help text in the fail colour. After 1000 ms it restores the default
        // prompt, without changing the image or sending any code.
        FingerprintDialog.setTextMessage(helpString.toString());
        FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogFail, appContext.getResources().newTheme()));

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogContent, appContext.getResources().newTheme()));
                FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_content);
            }
        }, 1000);
    }
    /* onAuthenticationFailed callback 처리 로직 */
    /* 실패 이미지로 변경 후 0.5초 뒤 원래 화면으로 자동 전환 */
    @Override
    public void onAuthenticationFailed() {
        CommonRepository.getLogUtil().info("[KFTC Fingerprint] onAuthenticationFailed");

        // A non-matching finger is not final, and the sensor keeps listening. Only the dialog
        // changes here, with no result code sent; in reg mode the key stays for the next touch
        // (onAuthenticationError deletes it when the attempt ends).
        FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_fail);
        FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogFail, appContext.getResources().newTheme()));

        FingerprintDialog.changeFingerImgFail();

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonRepository.getLogUtil().info("[KFTC Fingerprint] FingerId : " + FingerprintDialog.getFingerImageResId());
                CommonRepository.getLogUtil().info("[KFTC Fingerprint] R.drawable.kftc_bio_finger_fail : " + R.drawable.kftc_bio_finger_fail);
                if(FingerprintDialog.getFingerImageResId()== R.drawable.kftc_bio_finger_fail) {
                    FingerprintDialog.setTextColor(appContext.getResources().getColor(R.color.kftcBiioFingerColorDialogContent, appContext.getResources().newTheme()));
                    FingerprintDialog.setTextMessage(R.string.kftc_bio_finger_dialog_content);
                    FingerprintDialog.startFingerImg();
                }
            }
        }, 500);
    }


    /**
     * Writes the static field through the instance, so every instance sees the new value.
     */
    public void setSecureValue(byte[] secureValue) {
        this.secureValue = secureValue;
    }

    /* getSecureValue 처리 로직 */
    /* secureValue가 null인 경우에만 랜덤텍스트 생성후 secureValue에 저장 */
    public  byte[] getSecureValue() {
        // Generated only while null. reg's doFinal and its delayed result both call this method,
        // and the check gives them the same bytes.
        if (secureValue == null) {
            String randomText = null;
            try {
                randomText = FingerprintCryptoUtil.makeRandom();
            } catch (FingerprintException e) {
                e.printStackTrace();
            }
            CommonRepository.getLogUtil().info("[KFTC Fingerprint] Random Text created");
            setSecureValue(randomText.getBytes());
        }

        return secureValue;
    }
}
