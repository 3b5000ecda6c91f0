package unnamed

import java.util.TimerTask

// Invokes the owner's tick callback when the timer fires.
class RefreshTimerTask(
    val owner: DelayedTimer
) : TimerTask() {

    override fun run() {
        owner.callback.onTick()
    }
}
