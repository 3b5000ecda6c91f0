package lina.channel.ldc.app.plugin

import android.view.View
import android.view.ViewTreeObserver
import com.google.gson.JsonObject
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.TokenException
import org.json.JSONException
import unnamed.CommonDialog

/**
 * ViewTreeObserver callback that reports the keypad height once on the next layout pass.
 */
class KeypadHeightListener(
        /** Plugin responsible for dispatching the callback to the WebView. */
        private val plugin: lina.channel.ldc.app.plugin.KeypadPlugin,
        /** View whose layout changes are being observed. */
        private val view: View,
) : ViewTreeObserver.OnGlobalLayoutListener {
    /** Emits the keypad height to the registered callback and removes the listener. */
    override fun onGlobalLayout() {
        // 키패드 실제 높이 가져오기
        val keypadHeight = plugin.keypadCtrl.currentKeypadHeight

        val jsonObject = JsonObject()
        try {
            jsonObject.addProperty(TokenException.decodeString(""), CommonDialog.decodeString(""))
            jsonObject.addProperty(TokenException.decodeString(""), keypadHeight)

            plugin.dispatchEvent(plugin.callbackId, jsonObject)
        } catch (e: JSONException) {
            CrashReporter.reportException(TokenException.decodeString(""), CommonDialog.decodeString(""), e)
        }

        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
