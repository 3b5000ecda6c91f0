package kr.or.alvivik.openauth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Device facts the SDK sends: the device ID, the usable auth techs and the app's signature.
 */
public class KFTCBioOpenDeviceInfo {

    /** Hex of sha256(ANDROID_ID, package name): 32 bytes, stable for this app on this device. */
    public static String getDeviceId(Context context) throws KFTCBioOpenException {
        if (context == null) {
            throw new KFTCBioOpenException("Context is null");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return KFTCBioOpenUtil.hexEncode(KFTCBioOpenCrypto.sha256(androidId + ":" + context.getPackageName()));
    }

    /**
     * Auth tech codes this device can use: PIN (116, 124) and pattern (121, 122) always,
     * fingerprint (100, 117) when a sensor with an enrolled finger is there.
     */
    @SuppressWarnings("deprecation")
    public static String[] getAuthTechList(Context context) throws KFTCBioOpenException {
        if (context == null) {
            throw new KFTCBioOpenException("Context is null");
        }
        List<String> list = new ArrayList<>();
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
            list.add("100");
            list.add("117");
        }
        list.add("116");
        list.add("121");
        list.add("122");
        list.add("124");
        return list.toArray(new String[0]);
    }

    /** Hex of sha256 of the app's first signing certificate ("" when the package has none). */
    @SuppressWarnings("deprecation")
    public static String getAppSignData(Context context) throws KFTCBioOpenException {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return KFTCBioOpenUtil.hexEncode(KFTCBioOpenCrypto.sha256(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            throw new KFTCBioOpenException(e.getMessage());
        }
    }
}
