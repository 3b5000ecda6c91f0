/*
 * A request reports its single result code and its data bundle through this listener.
 */
package kr.or.alvivik.openauth;

import android.os.Bundle;

/**
 * Result of a KFTCBioOpenManager request: "0000" on success, otherwise a negative error code as
 * text; data holds the DATA_KEY_* results.
 */
public interface OnCompleteListener {
    void onComplete(String resultCode, Bundle data);
}
