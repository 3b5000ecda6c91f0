// Stand-in for the secure-keypad SDK's (com.softsecurity.transkey, not obtainable) listener of the input's
// length limits on the inline keypad (TransKeyCtrl).
package com.softsecurity.transkey;

public interface ITransKeyCallbackListener {
    /** A key was pressed with the input already at its greatest length; the key was not taken. */
    void maxTextSizeCallback();

    /** Complete was pressed with the input shorter than its least length; the keypad stays. */
    void minTextSizeCallback();
}
