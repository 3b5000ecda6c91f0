/*
 * Shows a full-screen fingerprint prompt whose animated icon and message text are changed from
 * outside through static methods. The constructor stores the dialog and its context in static
 * fields, and onCreate stores the image and text views in static fields. Every static method
 * therefore acts on the most recently built dialog, and the view-changing ones need onCreate to
 * have run first. The negative button and the Back key both set the user-cancel flag on
 * FingerManager and then call FingerprintCallback.cancelAuthenticate, while closing goes through
 * dismissDialog.
 */
package org.alvivik.mobile.authenticator.fingerprint.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.alvivik.mobile.CommonRepository;
import org.alvivik.mobile.authenticator.fingerprint.FingerManager;
import org.alvivik.mobile.authenticator.fingerprint.R;
import org.alvivik.mobile.authenticator.fingerprint.callback.FingerprintCallback;

/**
 * 지문인증 Dialog 화면  .
 */
public class FingerprintDialog extends Dialog {


    private static ImageView imgFinger;
    private static TextView tvFingerMessage;
    /**
     * After onCreate, holds the drawable id last put on the image (basic, fail or lock) so callers
     * can read the current state through getFingerImageResId.
     */
    private static int fingerImageResId;



    private Button btnNegative;

    private static Dialog thisDialog;
    private static Context mContext;


    String useType;


    private static AnimationDrawable aniFinger;


    DialogInterface.OnClickListener negativeListener;



    public FingerprintDialog(Context context) {

        super(context, R.style.FullScreenDiialog);

        mContext = context;

        // Stored so that dismissDialog, a static method, can close this instance.
        thisDialog = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        CommonRepository.getLogUtil().info("[KFTC Fingerprint] FingerprintDialog onCreate");

        setContentView(R.layout.dialog_kftc_bio_fingerprint);

        btnNegative = findViewById(R.id.fsc_btn_alert_negative);

        tvFingerMessage = findViewById(R.id.kftc_bio_finger_text_message);

        imgFinger = findViewById(R.id.kftc_bio_finger_img_finger_basic);

        fingerImageResId = R.id.kftc_bio_finger_img_finger_basic;

        startFingerImg();

        btnNegative.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // The flag is set before cancelAuthenticate runs, so it is already true for any
                // code that the cancellation triggers.
                FingerManager.setUserCancel(true);

                FingerprintCallback.cancelAuthenticate();

            }

        });


    }


    /**
     * super is not called, so Back never closes the dialog by itself; it takes the same cancel
     * path as the negative button.
     */
    @Override

    public void onBackPressed() {

        FingerManager.setUserCancel(true);

        FingerprintCallback.cancelAuthenticate();

    }


    public static void dismissDialog() {

        // A null dialog is a no-op, and any exception thrown by dismiss is swallowed.
        try {

            if (thisDialog != null) {

                thisDialog.dismiss();

            }

        } catch (Exception e) {


        }

    }

    public static void startFingerImg() {

        CommonRepository.getLogUtil().info("[KFTC Fingerprint] startFingerImg");

        fingerImageResId = R.drawable.kftc_bio_finger_basic;

        imgFinger.setImageResource(fingerImageResId);

        // The cast needs the drawable resource to be an animation list; any other drawable type
        // would throw ClassCastException here and in the two methods below.
        aniFinger = (AnimationDrawable) imgFinger.getDrawable();

        aniFinger.start();


    }

    public static void changeFingerImgFail() {

        CommonRepository.getLogUtil().info("[KFTC Fingerprint] changeFingerImgFail");

        fingerImageResId = R.drawable.kftc_bio_finger_fail;

        imgFinger.setImageResource(fingerImageResId);

        aniFinger = (AnimationDrawable) imgFinger.getDrawable();

        aniFinger.start();

    }

    public static void changeFingerImgLock() {

        CommonRepository.getLogUtil().info("[KFTC Fingerprint] changeFingerImgLock");

        fingerImageResId = R.drawable.kftc_bio_finger_lock;

        imgFinger.setImageResource(R.drawable.kftc_bio_finger_lock);

        aniFinger = (AnimationDrawable) imgFinger.getDrawable();

        aniFinger.start();

    }

    public static void setTextMessage(String message) {

        tvFingerMessage.setText(message);
    }

    /**
     * Resolves the string through the context stored by the constructor.
     */
    public static void setTextMessage(int messageResId) { tvFingerMessage.setText(mContext.getResources().getString(messageResId));}

    public static void setTextColor(int colorCode) {

        tvFingerMessage.setTextColor(colorCode);

    }

    public static int getFingerImageResId() {

        return fingerImageResId;

    }

}
