/*
 * Holds the web screen's load timer and exposes the scanner's nullable results as plain booleans.
 * startTimer sets loadTimedOut to false and starts a DelayedTimer whose tick posts true. Observers
 * therefore see false at each load start, and true only if stopTimer is not called in time. The
 * scan starts in onCreate, which runs only once the model is registered as a lifecycle observer.
 */
package lina.channel.app.ui.web

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import lina.channel.ldc.app.ui.PluginViewModel
import unnamed.DelayedTimer

// The web screen's state: the page-load timeout and the security scanner's findings.
class WebViewModel(application: Application) : PluginViewModel(application), DefaultLifecycleObserver {

    // true when a page took longer than loadTimeoutMillis to load
    val loadTimedOut = MutableLiveData<Boolean>()
    // false when the scanner app is not installed
    val resultLiveData: LiveData<Boolean> = scannerInstalled.map { it == true }
    /**
     * map turns null into false, so these observers never receive null.
     */
    val malwareDetected: LiveData<Boolean> = error.map { it == true }
    val remoteControlDetected: LiveData<Boolean> = ready.map { it == true }

    private val timer = DelayedTimer(object : DelayedTimer.Callback {
        // postValue may be called from any thread, unlike the value setter used in startTimer.
        override fun onTick() = loadTimedOut.postValue(true)
    })

    override fun onCreate(owner: LifecycleOwner) {
        checkScanner()
    }

    fun startTimer() {
        loadTimedOut.value = false
        // loadTimeoutMillis is read at each start, so a changed value applies from the next load
        // on.
        timer.start(loadTimeoutMillis)
    }

    fun stopTimer() = timer.cancel()

    /**
     * Cancels a pending tick, so it cannot post after the model is cleared.
     */
    override fun onCleared() = timer.cancel()

    companion object {
        // how long a page may take to load before the timeout error (a host may shorten it)
        @JvmStatic
        var loadTimeoutMillis = 30_000L
    }
}
