// Stand-in for the secure-keypad SDK's (com.softsecurity.transkey, not obtainable) listener of the keypad's
// end: the Complete and the Cancel keys of the inline keypad (TransKeyCtrl).
package com.softsecurity.transkey;

import android.content.Intent;

public interface ITransKeyActionListener {
    /** The user cancelled; the intent holds no input. */
    void cancel(Intent data);

    /** The user completed the input; the intent holds it as TransKeyActivity's result does. */
    void done(Intent data);
}
