/*
 * Schedules a single RefreshTimerTask that holds this timer, on a daemon thread, replacing any
 * pending one.
 */
package unnamed

import java.util.Timer

// A one-shot timer: after the delay, its callback ticks (through RefreshTimerTask).
class DelayedTimer(val callback: Callback) {

    interface Callback {
        fun onTick()
    }

    private var timer: Timer? = null

    fun start(delayMillis: Long) {
        // Starting again drops the previous schedule, so at most one tick is pending; a new Timer
        // is made each time because a cancelled Timer cannot be reused.
        cancel()
        timer = Timer(true).also { it.schedule(RefreshTimerTask(this), delayMillis) }
    }

    fun cancel() {
        timer?.cancel()
        timer = null
    }

    companion object {
        // Hidden strings of this class share the decoder of LoadingDialog
        @JvmStatic
        fun decodeString(obj: Any): String = LoadingDialog.decodeString(obj)
    }
}
