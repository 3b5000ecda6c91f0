/*
 * Drives splash startup. On lifecycle creation it runs checkScanner. startCheck then either
 * fetches the server version directly on an emulator, or shows the loading dialog and requests
 * authentication with a StatusListener built on this model. fetchVersion runs at most once per
 * model, compares the server version with the installed one and publishes the outcome through
 * LiveData. Call bindLoadingDialog before startCheck on a real device, because the dialog is
 * lateinit.
 */
package lina.channel.ldc.app.ui.intro

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.net.SocketTimeoutException
import kotlinx.coroutines.launch
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.TransportException
import lina.channel.ldc.app.manager.UploadException
import lina.channel.ldc.app.manager.ZipException
import lina.channel.ldc.app.ui.PluginViewModel
import unnamed.DebugLogger
import unnamed.DeviceUtils
import unnamed.LoadingDialog
import unnamed.VersionApi

/**
 * Splash screen view model handling startup logic
 */
class SplashViewModel(application: Application) : PluginViewModel(application), DefaultLifecycleObserver {

    private val errorText = MutableLiveData<String>()
    /**
     * Each public property starts out pointing at its private LiveData, so observers see the
     * values fetchVersion sets unless the property is reassigned.
     */
    var errorMessage: MutableLiveData<String> = errorText

    private val updateAvailable = MutableLiveData<Boolean>()
    var updateAvailableSource: MutableLiveData<Boolean> = updateAvailable

    private val offlineFlag = MutableLiveData<Boolean>()
    var offlineFlagSource: MutableLiveData<Boolean> = offlineFlag

    /**
     * Set before the request launches and never cleared, so a failed fetch is not retried by later
     * calls.
     */
    private var fetchStarted = false

    // Shown while the integrity check runs
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
        DebugLogger.trace(UploadException.decode(""))
        checkScanner()
    }

    /**
     * Sets the loading dialog
     */
    fun bindLoadingDialog(dialog: LoadingDialog) {
        DebugLogger.trace(UploadException.decode(""))
        this.loadingDialog = dialog
    }

    /**
     * Starts check that require user to wait
     */
    fun startCheck() {
        DebugLogger.trace(UploadException.decode(""))
        if (DeviceUtils.isEmulator) {
            fetchVersion()
        } else {
            loadingDialog.show()
            LinaApplication.getInstance().ironManager.requestAuthentication(StatusListener(this))
        }
    }

    /**
     * Fetches version info from server
     */
    fun fetchVersion() {
        DebugLogger.trace(TransportException.decode(""))
        if (fetchStarted) return
        fetchStarted = true
        viewModelScope.launch {
            try {
                val api = VersionApi.service
                val response = api.fetchVersion(LoadingDialog.decode(""))
                val version = response[ZipException.decode("")].asString
                // Value unused; reading it fails the check when the field is missing
                response[LoadingDialog.decode("")].asString
                updateAvailable.value = isNewerVersion(version)
            } catch (ex: Exception) {
                CrashReporter.reportException(
                    LoadingDialog.decode(""), ZipException.decode(""), ex
                )
                // On a timeout only offlineFlag is set and updateAvailable stays unset. Any other
                // failure, including a malformed version string, publishes false.
                if (ex is SocketTimeoutException) {
                    offlineFlag.value = true
                } else {
                    updateAvailable.value = false
                }
            }
        }
    }

    /**
     * Compares versions semantically
     */
    private fun isNewerVersion(other: String): Boolean {
        DebugLogger.validateMessage(TransportException.decode("") + other)
        // Expects at least three numeric parts. Fewer parts or a non-numeric part throws, and
        // fetchVersion catches that and reports no update.
        val otherParts = other.split(UploadException.decode(""))
        val otherMajor = otherParts[0].toInt()
        val otherMinor = otherParts[1].toInt()
        val otherPatch = otherParts[2].toInt()

        val current = DeviceUtils.getVersionName(getApplication<Application>().applicationContext)
        val currentParts = current.split(UploadException.decode(""))
        val currentMajor = currentParts[0].toInt()
        val currentMinor = currentParts[1].toInt()
        // Only the installed patch part has a text removed before parsing. The server version is
        // parsed as it arrives.
        val currentPatch = currentParts[2].replace(TransportException.decode(""), "").toInt()

        DebugLogger.validateString(UploadException.decode("") + other + TransportException.decode("") + current)

        // Compares major, then minor, then patch. For example, server 2.0.0 against installed
        // 1.9.9 returns true at the major step, while 1.4.2 against 1.4.3 reaches the patch step
        // and returns false.
        if (otherMajor > currentMajor) return true
        if (otherMajor < currentMajor) return false
        if (otherMinor > currentMinor) return true
        if (otherMinor < currentMinor) return false
        return otherPatch > currentPatch
    }
}
