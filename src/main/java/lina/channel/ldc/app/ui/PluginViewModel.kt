/*
 * Wraps the application's SecurityScanner and turns its callbacks into Boolean LiveData flags a UI
 * can observe. checkScanner records whether the scanner is installed and starts a scan only when
 * it is. startScan sets the listener before starting the scan. Callbacks update flags with
 * postValue, which accepts calls from any thread and applies the value on the main thread, while
 * scannerInstalled is assigned directly.
 */
package lina.channel.ldc.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.manager.PluginStateException
import lina.channel.ldc.app.manager.TransportException
import lina.channel.ldc.app.manager.ZipException
import unnamed.DebugLogger
import unnamed.SecurityScanner
import unnamed.StateListener

open class PluginViewModel(application: Application) : AndroidViewModel(application) {

    private val scanner: SecurityScanner = LinaApplication.getInstance().securityScanner
    private val scannerInstalledSource = MutableLiveData<Boolean>()
    var scannerInstalled: MutableLiveData<Boolean> = scannerInstalledSource
    private val pluginSource = MutableLiveData<Boolean>()
    var plugin: MutableLiveData<Boolean> = pluginSource
    private val errorSource = MutableLiveData<Boolean>()
    var error: MutableLiveData<Boolean> = errorSource
    private val readySource = MutableLiveData<Boolean>()
    var ready: MutableLiveData<Boolean> = readySource

    fun startScan() {
        DebugLogger.debug(PluginStateException.decode(""))
        // Each callback here only ever posts true. Nothing in this class sets a flag back to
        // false.
        scanner.setListener(object : StateListener {
            override fun onThreatDetected() {
                // The logged value can still be the earlier one, because postValue is applied
                // later on the main thread.
                DebugLogger.info(ZipException.decode("") + ready.value)
                readySource.postValue(true)
            }

            override fun onScannerStarted() {
                pluginSource.postValue(true)
            }

            override fun onMalwareDetected() {
                errorSource.postValue(true)
            }
        })
        scanner.startScan()
    }

    protected fun stopScan() {
        DebugLogger.debug(TransportException.decode(""))
        scanner.stopScan()
    }

    protected fun checkScanner() {
        DebugLogger.debug(TransportException.decode(""))
        scannerInstalledSource.value = scanner.isInstalled()
        // The flag was assigned with .value, so reading it back is immediate. A false result logs
        // a warning and no scan starts.
        if (scannerInstalledSource.value == true) {
            startScan()
        } else {
            DebugLogger.warn(PluginStateException.decode(""))
        }
    }
}
