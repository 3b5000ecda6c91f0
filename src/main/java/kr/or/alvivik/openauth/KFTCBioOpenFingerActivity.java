package kr.or.alvivik.openauth;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import org.alvivik.mobile.authenticator.fingerprint.FingerManager;

import java.security.PublicKey;

/**
 * Hosts the fingerprint authenticator for KFTCBioOpenManager. Extra DATA_KEY_BIZ_CODE "REG" or
 * "AUTH" picks the operation; FingerManager shows its dialog and sends its one result
 * {resultCode, authToken} to the manager's handler. Above API 23 the fingerprint guards an
 * AndroidKeyStore RSA key: REG makes the key and hands over the authorised decrypt Cipher
 * (msg.obj), AUTH the authorised Signature. Up to API 23 REG/AUTH return the fingerprint token.
 * The manager closes the activity with finishActivity().
 */
public class KFTCBioOpenFingerActivity extends Activity implements KFTCBioOpenConst {
    private static Handler openActivityHandler;
    private static Bundle reqData;
    private static String pubkey;
    private static KFTCBioOpenFingerActivity current;

    public static void setOpenActivityHandler(Handler handler) {
        openActivityHandler = handler;
    }

    public static void setReqData(Bundle data) {
        reqData = data;
    }

    /** Hex of the fingerprint RSA public key made by the last REG. */
    public static String getPubkey() {
        return pubkey;
    }

    public static void finishActivity() {
        KFTCBioOpenFingerActivity activity = current;
        current = null;
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        String bizCode = getIntent().getStringExtra("DATA_KEY_BIZ_CODE");
        KFTCBioOpenDebug.print("[KFTCBioOpenFingerActivity] " + bizCode);
        FingerManager fingerManager = new FingerManager(this, openActivityHandler);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if ("REG".equals(bizCode)) {
                fingerManager.fingerprintReg();
            } else {
                fingerManager.fingerprintAuth();
            }
        } else if ("REG".equals(bizCode)) {
            try {
                fingerManager.generateRsaKey();
                PublicKey publicKey = fingerManager.getRsaPubKey();
                pubkey = publicKey == null ? null : KFTCBioOpenUtil.hexEncode(publicKey.getEncoded());
            } catch (Exception e) {
                // the sensor checks failed and FingerManager has already sent their result code
                pubkey = null;
                return;
            }
            fingerManager.fingerprintRsaDec();
        } else {
            fingerManager.fingerprintRsaSign();
        }
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
