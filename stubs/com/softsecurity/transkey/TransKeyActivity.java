// Stand-in for the secure-keypad SDK's (com.softsecurity.transkey, not obtainable) full-screen keypad. Started
// for a result, it shows the app's transkey_main layout (transkey_main_landscape in landscape), the keypad
// (TransKeyPad) in a keypad frame (transkey_user_keypad_frame) in its keypad container. Complete returns
// RESULT_OK with the input encrypted under the session key (cipher data, cipher data ex, secure key, length);
// Cancel and back return RESULT_CANCELED and no data.
package com.softsecurity.transkey;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import lina.channel.ldc.app.R;
import lina.channel.ldc.app.databinding.KeypadFrameBinding;
import lina.channel.ldc.app.databinding.MainLandscapeBinding;
import lina.channel.ldc.app.databinding.NavibarNextPrevBinding;
import lina.channel.ldc.app.databinding.TranskeyMainBinding;

public class TransKeyActivity extends Activity {
    // Names of the extras, the app's: it names each extra by a hidden string, "" in this build, so here one
    // extra holds the last value put under any of them.
    public static final String EXTRA_KEYPAD_TYPE = "";
    public static final String EXTRA_TITLE = "";
    public static final String EXTRA_MAX_LENGTH = "";
    public static final String EXTRA_MIN_LENGTH = "";
    public static final String EXTRA_CIPHER_DATA = "";
    public static final String EXTRA_CIPHER_DATA_EX = "";
    public static final String EXTRA_SECURE_KEY = "";
    public static final String EXTRA_INPUT_LENGTH = "";

    private TransKeyPad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent params = getIntent();
        String title = params.getStringExtra(EXTRA_TITLE);
        if (title == null || title.isEmpty()) title = getString(R.string.transkey_input_security);
        int type = params.getIntExtra(EXTRA_KEYPAD_TYPE, 0);
        pad = new TransKeyPad(this, params, new TransKeyPad.Events() {
            @Override
            public void onComplete() {
                setResult(RESULT_OK, pad.result());
                pad.wipe();
                finish();
            }

            @Override
            public void onCancel() {
                pad.wipe();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            MainLandscapeBinding view = MainLandscapeBinding.inflate(getLayoutInflater());
            setContentView(view.getRoot());
            bind(title, type, view.titleLabel, view.entryField, view.clearAllButton, view.cancelButton,
                    view.doneButton, view.keypadNaviBar, view.keypadContainer);
        } else {
            TranskeyMainBinding view = TranskeyMainBinding.inflate(getLayoutInflater());
            setContentView(view.getRoot());
            bind(title, type, view.titleLabel, view.entryField, view.clearAllButton, view.cancelButton,
                    view.doneButton, view.keypadNaviBar, view.keypadContainer);
        }
    }

    private void bind(String title, int type, TextView titleLabel, EditText entry, ImageButton clearAll,
            ImageButton cancel, ImageButton done, NavibarNextPrevBinding naviBar, FrameLayout keypadContainer) {
        titleLabel.setText(title);
        entry.setHint(title);
        clearAll.setOnClickListener(v -> pad.clear());
        cancel.setOnClickListener(v -> pad.cancel());
        done.setOnClickListener(v -> pad.complete());
        naviBar.completeButton.setOnClickListener(v -> pad.complete());
        // one input field: nothing before or after it
        naviBar.previousButton.setVisibility(View.GONE);
        naviBar.nextButton.setVisibility(View.GONE);
        KeypadFrameBinding frame = KeypadFrameBinding.inflate(getLayoutInflater(), keypadContainer, true);
        pad.show(type, frame.keypadContainer, frame.keypadBalloon, entry);
    }

    @Override
    public void onBackPressed() {
        pad.cancel();
    }
}
