/*
 * Connects the V3MobilePlusCtl engine to a single StateListener by acting as the engine's result,
 * malware and root-check listener. startScan registers the result and malware listeners and sends
 * the start command. The engine's status callback then triggers a root check, and malware and
 * threat results are passed on as listener calls. stopScan unregisters all three listeners and
 * sends the stop command, so each startScan should be paired with a stopScan. Callbacks that
 * arrive before setListener are dropped, because the listener is nullable.
 */
package unnamed

import android.content.Context
import com.ahnlab.v3mobileplus.interfaces.DetectedMalwareInfo
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusCtl
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusMalwareDetectListener
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusResultListener
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusRootCheckResultListener
import com.google.gson.JsonObject
import lina.channel.ldc.app.manager.ReadException
import lina.channel.ldc.app.manager.TransportException

class SecurityScanner(private val context: Context) : V3MobilePlusResultListener,
    V3MobilePlusMalwareDetectListener, V3MobilePlusRootCheckResultListener {

    private val ctl: V3MobilePlusCtl = V3MobilePlusCtl.getInstance(context.applicationContext)
    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    private var listener: StateListener? = null

    fun setListener(listener: StateListener) {
        DebugLogger.validateString(TransportException.decodeString("") + listener)
        this.listener = listener
    }

    fun startScan() {
        DebugLogger.checkDebugText(TransportException.decodeString(""))
        with(ctl) {
            setIntroType(1)
            registerResultListener(this@SecurityScanner)
            registerMalwareDetectListener(this@SecurityScanner)
            // Command 1 is sent on start and command 2 on stop. Here the return code selects the
            // follow-up, and codes other than 0, 101 and 107 are ignored.
            val result = RmCtlV3MobilePlus(1, EMPTY)
            // 101 and 107 both send the user to the market installer
            when (result) {
                0 -> DebugLogger.validateString(ReadException.decodeString(""))
                101 -> startProductMarketInstaller()
                107 -> startProductMarketInstaller()
                else -> {}
            }
        }
    }

    fun stopScan() {
        DebugLogger.checkDebugText(TransportException.decodeString(""))

        with(ctl) {
            unRegisterResultListener(this@SecurityScanner)
            unRegisterMalwareDetectListener(this@SecurityScanner)
            // The root-check listener is removed as well, although only requestRootCheck registers
            // it.
            unRegisterRootCheckResultListener(this@SecurityScanner)
            RmCtlV3MobilePlus(2, EMPTY)
        }
    }

    fun isInstalled(): Boolean {
        DebugLogger.validateString(TransportException.decodeString("") + ctl.isV3MobileInstalled())
        return ctl.isV3MobileInstalled()
    }

    fun isRunning(): Boolean {
        return ctl.isV3MobileRunning(EMPTY)
    }

    override fun OnV3MobilePlusStarted() {
        DebugLogger.validateMessage(ReadException.decodeString(""))
        listener?.onScannerStarted()
    }

    override fun OnV3MobilePlusStatus(status: Int, message: String?) {
        DebugLogger.validateMessage(TransportException.decodeString("") + status + ReadException.decodeString("") + message)
        when (status) {
            1 -> {
                // Only status 1 leads to action, a root check of type 32; every other status is
                // only logged.
                requestRootCheck(32)
            }
        }
    }

    override fun OnPatchState(aPatchState: Boolean) {
        // The patch state is only logged and nothing is passed on.
        DebugLogger.checkDebugText(ReadException.decodeString(""))
    }

    override fun OnMalwareDetected(appInfoLists: MutableList<DetectedMalwareInfo>?) {
        DebugLogger.validateString(TransportException.decodeString(""))
        // The detected list is not passed on; the listener only learns that something was found.
        listener?.onMalwareDetected()
    }

    override fun onScanResult(
        integrityCheckResult: Int,
        realTimeScanStatus: Int,
        malwareVerificationResultString: String?,
        malwareRealTimeScanResult: Int
    ) {
        DebugLogger.validateString(TransportException.decodeString("") + integrityCheckResult)
        DebugLogger.validateString(ReadException.decodeString("") + realTimeScanStatus)
        DebugLogger.validateString(TransportException.decodeString("") + malwareVerificationResultString)
        DebugLogger.validateString(ReadException.decodeString("") + malwareRealTimeScanResult)
        // Only status 0 is examined. In that case the JSON string must be non-null and hold both
        // integer fields, or parsing throws.
        when (realTimeScanStatus) {
            0 -> {
                val parseResult: JsonObject? = malwareVerificationResultString?.let {
                    JsonTextParser.parseObject(it)
                }
                val detection: Int = parseResult!![TransportException.decodeString("")].asInt
                val malware: Int = parseResult[ReadException.decodeString("")].asInt
                DebugLogger.validateString(TransportException.decodeString("") + detection)
                DebugLogger.validateString(ReadException.decodeString("") + malware)
                // Either count being nonzero raises a threat: detection 0 with malware 2 calls
                // onThreatDetected, while 0 and 0 only logs.
                if (detection != 0 || malware != 0) {
                    listener?.onThreatDetected()
                } else {
                    DebugLogger.validateMessage(TransportException.decodeString(""))
                }
            }
        }
    }

    @Suppress("CanConvertToWhen")
    private fun requestRootCheck(rootCheckType: Int) {
        DebugLogger.validateMessage(ReadException.decodeString(""))
        val result = ctl.checkRootCheckerPermission()
        // Code 0 starts the check at once with this object as receiver. Code 109 only asks for
        // permission and does not start the check here, and other codes do nothing.
        if (result == 0) {
            ctl.registerRootCheckResultListener(this)
            ctl.startRootcheck(rootCheckType)
        } else if (result == 109) {
            ctl.requestRootCheckerPermission()
        }
    }

    companion object {
        private val emptyValue = EMPTY
        private const val EMPTY = ""
    }

}
