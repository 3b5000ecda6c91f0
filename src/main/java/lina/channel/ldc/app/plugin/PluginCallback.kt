package lina.channel.ldc.app.plugin

import com.google.gson.JsonObject
import unnamed.AuthResultListener
import unnamed.ToastHelper
import unnamed.CommonDialog
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory

/** Listener that sends AppIron results back to the web layer as JSON events. */
class PluginCallback(
        /** Plugin that originated the async operation. */
        private val plugin: AppIronPlugin,
        /** WebView callback identifier associated with the operation. */
        private val callbackId: String,
) : AuthResultListener {
    /**
     * Forwards a successful result back to the web layer.
     *
     * @param pluginToken First value embedded in the event payload.
     * @param message Second value embedded in the event payload.
     */
    override fun onSuccess(pluginToken: String, message: String) {
        val jsonObject = JsonObject().apply {
            addProperty(ToastHelper.xorDecode(""), "")
            addProperty(CommonDialog.decodeString(""), pluginToken)
            addProperty(ToastHelper.xorDecode(""), message)
        }

        plugin.dispatchEvent(callbackId, jsonObject)
        CrashReporter.reportError(LogCategory.APP_IRON, CommonDialog.decodeString(""), ToastHelper.xorDecode("") + jsonObject)
    }

    /**
     * Translates an error code into a callback payload.
     *
     * @param errCd Error code.
     * @param message Human-readable description of the error.
     */
    override fun onError(errCd: Int, message: String) {
        val token = if (errCd / 100 == 11) {
            CommonDialog.decodeString("")
        } else {
            ToastHelper.xorDecode("")
        }

        val errorMessage = String.format(CommonDialog.decodeString(""), errCd, message)

        val jsonObject = JsonObject().apply {
            addProperty(CommonDialog.decodeString(""), "")
            addProperty(ToastHelper.xorDecode(""), errCd)
            addProperty(CommonDialog.decodeString(""), message)
        }

        plugin.evaluateCallback(callbackId, jsonObject)
        CrashReporter.reportError(LogCategory.APP_IRON, ToastHelper.xorDecode(""), CommonDialog.decodeString("") + jsonObject)
    }

}
