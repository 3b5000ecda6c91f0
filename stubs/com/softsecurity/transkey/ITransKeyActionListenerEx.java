// Stand-in for the secure-keypad SDK's (com.softsecurity.transkey, not obtainable) listener of each key
// pressed on the inline keypad (TransKeyCtrl).
package com.softsecurity.transkey;

public interface ITransKeyActionListenerEx {
    /** The input changed at this position (0-based; after a deletion, the position deleted). */
    void input(int inputIndex);
}
