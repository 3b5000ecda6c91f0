// Stand-in for the secure-keypad SDK (com.softsecurity.transkey, not obtainable): the keypad that
// TransKeyActivity (full screen) and TransKeyCtrl (inline) both show. It lays its keys into the rows of the
// app's keypad layout (TranskeyKeypadBinding), shows the key pressed in a balloon (PopupBinding), keeps the
// keys pressed in memory only, shows them masked, and hands them on encrypted under a session key it makes.
package com.softsecurity.transkey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.Arrays;
import lina.channel.ldc.app.R;
import lina.channel.ldc.app.databinding.PopupBinding;
import lina.channel.ldc.app.databinding.TranskeyKeypadBinding;

final class TransKeyPad {
    /** Where the keypad's events go. */
    interface Events {
        default void onInput(int inputIndex) {
        }

        default void onMaxLength() {
        }

        default void onMinLength() {
        }

        void onComplete();

        void onCancel();
    }

    static final int TYPE_QWERTY = 4;
    private static final char DELETE = '\b', SHIFT = '\u21e7';
    private static final String[] QWERTY = {"1234567890", "qwertyuiop", "asdfghjkl", SHIFT + "zxcvbnm" + DELETE};
    private static final String[] NUMBER = {"123", "456", "789", "0" + DELETE};

    private final Context context;
    private final Events events;
    private final int minLength;
    private byte[] secureKey = TransKeyCipher.random(TransKeyCipher.KEY_SIZE);
    private final byte[] input;
    private int length;
    private boolean shifted;
    private EditText field;
    private TranskeyKeypadBinding keys;
    private PopupBinding popup;
    private RelativeLayout balloon;

    TransKeyPad(Context context, Intent params, Events events) {
        this.context = context;
        this.events = events;
        input = new byte[Math.max(1, params.getIntExtra(TransKeyActivity.EXTRA_MAX_LENGTH, 16))];
        minLength = params.getIntExtra(TransKeyActivity.EXTRA_MIN_LENGTH, 0);
    }

    /** Lays the keys of this type into the container, with the balloon above them. */
    TranskeyKeypadBinding show(int type, FrameLayout container, RelativeLayout balloon, EditText field) {
        this.field = field;
        this.balloon = balloon;
        LayoutInflater inflater = LayoutInflater.from(context);
        container.removeAllViews();
        keys = TranskeyKeypadBinding.inflate(inflater, container, true);
        balloon.removeAllViews();
        popup = PopupBinding.inflate(inflater, balloon, true);
        balloon.setVisibility(View.GONE);
        String[] rows = type == TYPE_QWERTY ? QWERTY : NUMBER;
        LinearLayout[] rowViews = {keys.transKeypadRow1, keys.transKeypadRow2, keys.transKeypadRow3,
                keys.transKeypadRow4, keys.transKeypadRow5};
        for (int r = 0; r < rowViews.length; r++) {
            rowViews[r].removeAllViews();
            rowViews[r].setVisibility(r < rows.length ? View.VISIBLE : View.GONE);
            for (int k = 0; r < rows.length && k < rows[r].length(); k++) {
                addKey(rowViews[r], rows[r].charAt(k));
            }
        }
        update();
        return keys;
    }

    private void addKey(LinearLayout row, char key) {
        Button button = new Button(context);
        button.setBackgroundResource(R.drawable.transkey_image_button);
        button.setAllCaps(false);
        button.setTag(key);
        button.setText(caption(key));
        button.setOnClickListener(v -> press(key));
        button.setOnTouchListener((v, event) -> {
            if (key != DELETE && key != SHIFT && event.getAction() == MotionEvent.ACTION_DOWN) {
                popup.label.setText(((Button) v).getText());
                balloon.setVisibility(View.VISIBLE);
            } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                balloon.setVisibility(View.GONE);
            }
            return false;
        });
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private String caption(char key) {
        if (key == DELETE) return "Del";
        if (key == SHIFT) return shifted ? "abc" : "ABC";
        return String.valueOf(shifted ? Character.toUpperCase(key) : key);
    }

    private void press(char key) {
        if (key == SHIFT) {
            shifted = !shifted;
            relabel();
        } else if (key == DELETE) {
            if (length == 0) return;
            input[--length] = 0;
            update();
            events.onInput(length);
        } else if (length == input.length) {
            events.onMaxLength();
        } else {
            input[length++] = (byte) (shifted ? Character.toUpperCase(key) : key);
            update();
            events.onInput(length - 1);
        }
    }

    /** Complete pressed: on when the input is long enough. */
    void complete() {
        if (length < minLength) events.onMinLength();
        else events.onComplete();
    }

    /** Cancel pressed. */
    void cancel() {
        events.onCancel();
    }

    private void relabel() {
        if (keys == null) return;
        LinearLayout[] rows = {keys.transKeypadRow1, keys.transKeypadRow2, keys.transKeypadRow3,
                keys.transKeypadRow4, keys.transKeypadRow5};
        for (LinearLayout row : rows) {
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).getTag() instanceof Character) {
                    ((Button) row.getChildAt(i)).setText(caption((Character) row.getChildAt(i).getTag()));
                }
            }
        }
    }

    private void update() {
        if (field != null) field.setText(new String(new char[length]).replace('\0', '*'));
    }

    /** Clears the input. */
    void clear() {
        Arrays.fill(input, (byte) 0);
        length = 0;
        update();
    }

    /** Puts the keys back to their first state. */
    void reset() {
        shifted = false;
        relabel();
        if (balloon != null) balloon.setVisibility(View.GONE);
    }

    /** Clears the input and forgets the session key. */
    void wipe() {
        clear();
        if (secureKey != null) Arrays.fill(secureKey, (byte) 0);
        secureKey = null;
    }

    int length() {
        return length;
    }

    byte[] secureKey() {
        return secureKey == null ? null : secureKey.clone();
    }

    /** hex of IV || AES/CBC/PKCS5 of the input under the session key. */
    String cipherDataEx() {
        return secureKey == null ? null : TransKeyCipher.encrypt(secureKey, Arrays.copyOf(input, length));
    }

    /** hex of IV || AES/CBC of the input zero-filled to whole blocks, under the session key. */
    String cipherData() {
        return secureKey == null ? null : TransKeyCipher.encrypt("AES/CBC/NoPadding", secureKey,
                Arrays.copyOf(input, Math.max(16, (length + 15) / 16 * 16)));
    }

    /** The input as the keypad hands it on (TransKeyActivity's result, ITransKeyActionListener.done). */
    Intent result() {
        Intent data = new Intent();
        data.putExtra(TransKeyActivity.EXTRA_CIPHER_DATA, cipherData());
        data.putExtra(TransKeyActivity.EXTRA_CIPHER_DATA_EX, cipherDataEx());
        data.putExtra(TransKeyActivity.EXTRA_SECURE_KEY, secureKey());
        data.putExtra(TransKeyActivity.EXTRA_INPUT_LENGTH, length);
        return data;
    }
}
