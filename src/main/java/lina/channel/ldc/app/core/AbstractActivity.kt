/*
 * Base activity that adds two behaviours on top of PermissionActivity: toggling FLAG_SECURE as
 * window focus changes, and launching settings screens or any intent through one activity-result
 * launcher. The resultState field records who receives the next result. launchIntentFor sets
 * PLUGIN and names the pending plugin to PluginManager, while launchIntentForResult sets CALLBACK
 * and stores a listener. With one launcher and one state field, the routing in effect when a
 * result arrives is the one used.
 */
package lina.channel.ldc.app.core

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import lina.channel.ldc.app.AppSettings
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.manager.ReadException
import lina.channel.ldc.app.manager.WriteException
import lina.channel.ldc.app.permission.PermissionActivity
import unnamed.DebugLogger

abstract class AbstractActivity : PermissionActivity() {

    /**
     * Stays set after a result is delivered. It is null until launchIntentForResult runs, and
     * until then CALLBACK results are dropped by the safe call.
     */
    private var callback: ActivityResultListener? = null
    /**
     * Defaults to CALLBACK. launchAppNotificationSettings and launchBiometricSettings never change
     * it, so their results follow whatever mode the last launch left.
     */
    private var resultState = ResultState.CALLBACK

    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, which the AndroidX result API requires.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (resultState == ResultState.PLUGIN) {
            PluginManager.onPluginResult(result.resultCode, result.data)
        } else {
            callback?.onActivityResult(result.resultCode, result.data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.checkDebugText(ReadException.decodeString(""))
    }

    /**
     * Example traces: focus gained clears FLAG_SECURE. Focus lost with debug off sets it, which
     * hides the window from screenshots and the recent-apps preview. Focus lost with debug on
     * clears it again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        DebugLogger.checkDebugText(
            ReadException.decodeString("") + hasFocus +
                WriteException.decodeString("") + AppSettings.isDebugEnabled()
        )
        if (hasFocus) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else if (AppSettings.isDebugEnabled()) {
            DebugLogger.checkDebugText(ReadException.decodeString(""))
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            DebugLogger.checkDebugText(WriteException.decodeString(""))
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // ========== Settings Launch Methods ==========

    fun launchAppNotificationSettings() {
        DebugLogger.checkDebugText(ReadException.decodeString(""))
        val intent = buildAppNotificationSettingsIntent()
        // Launches without touching resultState, so if a plugin launch came last, this result goes
        // to PluginManager.
        resultLauncher.launch(intent)
    }

    fun launchAppNotificationSettingsFor(className: String) {
        DebugLogger.checkDebugText(ReadException.decodeString("") + className)
        val intent = buildAppNotificationSettingsIntent()
        launchIntentFor(className, intent)
    }

    /**
     * On API 26 and above, only the package name is added as an extra. Older releases also add
     * applicationInfo.uid.
     */
    private fun buildAppNotificationSettingsIntent(): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DebugLogger.checkDebugText(WriteException.decodeString(""))
            Intent().apply {
                action = ReadException.decodeString("")
                putExtra(WriteException.decodeString(""), packageName)
            }
        } else {
            DebugLogger.checkDebugText(ReadException.decodeString(""))
            Intent().apply {
                action = WriteException.decodeString("")
                putExtra(ReadException.decodeString(""), packageName)
                putExtra(WriteException.decodeString(""), applicationInfo?.uid)
            }
        }
    }

    fun launchBiometricSettings() {
        DebugLogger.checkDebugText(WriteException.decodeString(""))
        val intent = buildBiometricSettingsIntent()
        resultLauncher.launch(intent)
    }

    fun launchBiometricSettingsFor(className: String) {
        DebugLogger.checkDebugText(ReadException.decodeString(""))
        val intent = buildBiometricSettingsIntent()
        launchIntentFor(className, intent)
    }

    /**
     * API 30 (R) and above adds an extra carrying BIOMETRIC_STRONG or DEVICE_CREDENTIAL as a
     * bitmask. The P and older branches build the intent from a decoded action alone.
     */
    private fun buildBiometricSettingsIntent(): Intent {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                DebugLogger.checkDebugText(WriteException.decodeString(""))
                Intent(ReadException.decodeString("")).apply {
                    putExtra(
                        WriteException.decodeString(""),
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                DebugLogger.checkDebugText(ReadException.decodeString(""))
                Intent(WriteException.decodeString(""))
            }
            else -> {
                DebugLogger.checkDebugText(ReadException.decodeString(""))
                Intent(WriteException.decodeString(""))
            }
        }
    }

    /**
     * Sets the state and the pending plugin before launching, so the result callback, which is
     * delivered later, routes to PluginManager.onPluginResult.
     */
    fun launchIntentFor(className: String, intent: Intent) {
        DebugLogger.checkDebugText(ReadException.decodeString(""))
        resultState = ResultState.PLUGIN
        PluginManager.setPendingPlugin(className)
        resultLauncher.launch(intent)
    }

    fun launchIntentForResult(intent: Intent, listener: ActivityResultListener) {
        DebugLogger.checkDebugText(ReadException.decodeString(""))
        resultState = ResultState.CALLBACK
        // Replaces any earlier listener, so only the most recent caller receives CALLBACK results.
        callback = listener
        resultLauncher.launch(intent)
    }
}
