// Stand-in for the secure-keypad SDK's (com.softsecurity.transkey, not obtainable) inline keypad. It shows
// the keypad (TransKeyPad) in a container of the host's own layout, with a Cancel / Complete bar
// (NavibarCancelCompleteBinding) in its last row, and the input masked in the host's edit box. Each key
// pressed goes to ITransKeyActionListenerEx.input, Complete and Cancel to ITransKeyActionListener, the
// length limits to ITransKeyCallbackListener; the input is handed on encrypted under the session key.
package com.softsecurity.transkey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;
import lina.channel.ldc.app.databinding.NavibarCancelCompleteBinding;
import lina.channel.ldc.app.databinding.TranskeyKeypadBinding;

public class TransKeyCtrl {
    private final Context context;
    private Intent params;
    private FrameLayout keypadContainer;
    private EditText editText;
    private RelativeLayout balloon;
    private TransKeyPad pad;
    private ITransKeyActionListener actionListener;
    private ITransKeyActionListenerEx actionListenerEx;
    private ITransKeyCallbackListener callbackListener;
    private final List<View> revealed = new ArrayList<>();
    private boolean shown;

    public TransKeyCtrl(Context context) {
        this.context = context;
    }

    /** Takes the keypad's settings and the host's views that show it; a keypad shown is finished first. */
    public void init(Intent params, FrameLayout keypadContainer, EditText editText, HorizontalScrollView keyScroll,
            LinearLayout keyLayout, ImageButton clearAll, RelativeLayout balloon) {
        finishTransKey(true);
        this.params = params;
        this.keypadContainer = keypadContainer;
        this.editText = editText;
        this.balloon = balloon;
        // the input shows masked in the edit text: the key images' strip stays hidden
        keyScroll.setVisibility(View.GONE);
        keyLayout.removeAllViews();
        clearAll.setOnClickListener(v -> clearAllData());
    }

    public void setTransKeyListener(ITransKeyActionListener listener) {
        actionListener = listener;
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
        actionListenerEx = listener;
    }

    public void setTransKeyListenerCallback(ITransKeyCallbackListener listener) {
        callbackListener = listener;
    }

    /** Shows a keypad of this type (with a new session key) in the container given to init. */
    public void showKeypad(int type) {
        if (pad != null) pad.wipe();
        pad = new TransKeyPad(context, params, new TransKeyPad.Events() {
            @Override
            public void onInput(int inputIndex) {
                if (actionListenerEx != null) actionListenerEx.input(inputIndex);
            }

            @Override
            public void onMaxLength() {
                if (callbackListener != null) callbackListener.maxTextSizeCallback();
            }

            @Override
            public void onMinLength() {
                if (callbackListener != null) callbackListener.minTextSizeCallback();
            }

            @Override
            public void onComplete() {
                Intent data = pad.result();
                if (actionListener != null) actionListener.done(data);
                finishTransKey(true);
            }

            @Override
            public void onCancel() {
                if (actionListener != null) actionListener.cancel(new Intent());
                finishTransKey(true);
            }
        });
        TranskeyKeypadBinding keys = pad.show(type, keypadContainer, balloon, editText);
        NavibarCancelCompleteBinding bar = NavibarCancelCompleteBinding.inflate(LayoutInflater.from(context),
                keys.transKeypadRow5, false);
        keys.transKeypadRow5.addView(bar.getRoot());
        keys.transKeypadRow5.setVisibility(View.VISIBLE);
        TransKeyPad shownPad = pad;
        bar.cancelButton.setOnClickListener(v -> shownPad.cancel());
        bar.completeButton.setOnClickListener(v -> shownPad.complete());
        reveal(keypadContainer);
        reveal(editText);
        shown = true;
    }

    /** Makes the view and its hidden parents visible, to hide them again when the keypad finishes. */
    private void reveal(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
                revealed.add(v);
            }
        }
    }

    /** Clears the input. */
    public void clearAllData() {
        if (pad != null) pad.clear();
    }

    /** Puts the keys back to their first state. */
    public void clearKeypad() {
        if (pad != null) pad.reset();
    }

    /** Hides the keypad; with clearData the input and the session key are forgotten too. */
    public void finishTransKey(boolean clearData) {
        if (!shown) return;
        shown = false;
        keypadContainer.removeAllViews();
        balloon.setVisibility(View.GONE);
        for (View v : revealed) v.setVisibility(View.GONE);
        revealed.clear();
        if (clearData) pad.wipe();
    }

    public boolean isShown() {
        return shown;
    }

    public String getCipherDataExWithPadding() {
        return pad == null ? null : pad.cipherDataEx();
    }

    public byte[] getSecureKey() {
        return pad == null ? null : pad.secureKey();
    }

    public int getInputLength() {
        return pad == null ? 0 : pad.length();
    }

    /** The height of the keypad shown, in pixels (0 before it is laid out). */
    public int getCurrentKeypadHeight() {
        return shown ? keypadContainer.getHeight() : 0;
    }
}
