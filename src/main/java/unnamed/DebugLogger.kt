/*
 * The aliases map onto four levels: d, debug, checkDebugText and validateMessage log at debug; v,
 * trace, validateString and validateDetail at verbose; i and info at info; warn and w at warning,
 * with w taking a Throwable.
 */
package unnamed

import android.util.Log

// The app's debug log: every level writes to logcat under one tag.
object DebugLogger {
    /**
     * Filtering logcat by this tag shows all output.
     */
    private const val TAG = "LINA"

    @JvmStatic fun checkDebugText(text: String) { Log.d(TAG, text) }
    @JvmStatic fun validateMessage(text: String) { Log.d(TAG, text) }
    @JvmStatic fun validateString(text: String) { Log.v(TAG, text) }
    @JvmStatic fun validateDetail(text: String) { Log.v(TAG, text) }
    @JvmStatic fun d(text: String) { Log.d(TAG, text) }
    @JvmStatic fun debug(text: String) { Log.d(TAG, text) }
    @JvmStatic fun trace(text: String) { Log.v(TAG, text) }
    @JvmStatic fun v(text: String) { Log.v(TAG, text) }
    @JvmStatic fun i(text: String) { Log.i(TAG, text) }
    @JvmStatic fun info(text: String) { Log.i(TAG, text) }
    @JvmStatic fun warn(text: String) { Log.w(TAG, text) }
    @JvmStatic fun w(t: Throwable) { Log.w(TAG, t) }
}
