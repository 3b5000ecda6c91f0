/*
 * Hosts the main screen. onCreate inflates the data-bound layout, starts plugin loading on the
 * main dispatcher, and registers a MainViewModel as a lifecycle observer before giving it the
 * launch intent. Later intents reach the same view model through onNewIntent. onDestroy
 * unregisters the observer and tears down plugins before the superclass runs its own teardown.
 * startTimeMillis is the only state kept across calls.
 */
package lina.channel.ldc.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.databinding.ActivityMainBinding
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.PluginManager
import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.ToastHelper
import kotlin.system.exitProcess

class MainActivity : AbstractActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Built on first access, scoped to this activity, through an AndroidViewModelFactory that uses
     * the application instance, so every mainViewModel() call returns the same object.
     */
    private val viewModelLazy by lazy {
        ViewModelProvider(
            this@MainActivity,
            ViewModelProvider.AndroidViewModelFactory(LinaApplication.getInstance())
        )[MainViewModel::class.java]
    }
    /**
     * Time the exit hint was last shown. Starting at 0 makes the first call's gap far larger than
     * two seconds, so the first press always shows the hint.
     */
    private var startTimeMillis = 0L

    private fun mainViewModel(): MainViewModel = viewModelLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.debug(CommonDialog.decode(""))
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        // This is a fresh scope on the main dispatcher, not the activity's lifecycle scope, so
        // destroying the activity does not cancel the launch.
        CoroutineScope(Dispatchers.Main).launch { PluginManager.loadPlugins(this@MainActivity) }
        // The observer is added before the intent is posted. The view model's own onCreate
        // callback then starts push registration.
        lifecycle.addObserver(mainViewModel())
        mainViewModel().postIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DebugLogger.debug(CommonDialog.decode(""))
        mainViewModel().postNewIntent(intent)
    }

    // A second call within two seconds closes the app; otherwise a hint is shown.
    fun onBackPressedExit() {
        DebugLogger.debug(CommonDialog.decode(""))
        val currentTimeMillis = System.currentTimeMillis()
        // Example: hint shown at 10000 ms and a second call at 11500 ms gives a gap of 1500, which
        // is not over 2000, so the app exits. A call at 12500 ms shows the hint again and resets
        // the time.
        if (currentTimeMillis - startTimeMillis > TWO_SECONDS) {
            LinaApplication.getInstance().toastHelper.showToast(R.string.toast_msg_app_finish_hint)
            startTimeMillis = currentTimeMillis
            return
        }
        finishAndRemoveTask()
        // The process ends right away with status 0 and does not wait for the activity's later
        // lifecycle callbacks.
        exitProcess(0)
    }

    override fun onDestroy() {
        DebugLogger.debug(ToastHelper.decode(""))
        try {
            // Any exception from removal or teardown is reported and swallowed, so super.onDestroy
            // below still runs.
            lifecycle.removeObserver(mainViewModel())
            PluginManager.destroyPlugins()
        } catch (e: IllegalArgumentException) {
            CrashReporter.reportException(CommonDialog.decode(""), ToastHelper.decode(""), e)
        } catch (e: Exception) {
            CrashReporter.reportException(CommonDialog.decode(""), ToastHelper.decode(""), e)
        }
        super.onDestroy()
    }

    companion object {

        private const val TWO_SECONDS: Long = 2000
    }
}
