/*
 * Connects two JavaScript calls from the WebView to native screens. callPhoneCertification stores
 * its callback id, then starts CustomWebActivity through launchIntentFor, keyed by this class's
 * name. The result comes back through onPluginActivityResult, which answers that same stored id.
 * openPopupWebView starts PopupWindowActivity with one string taken from the parsed JSON and
 * expects no result. The other lifecycle hooks only log. callPhoneCertification must run before a
 * result arrives, because callbackId is lateinit and is only set there.
 */
package lina.channel.ldc.app.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.JsonObject
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.manager.TokenException
import lina.channel.ldc.app.manager.WriteException
import lina.channel.ldc.app.ui.page.CustomWebActivity
import lina.channel.ldc.app.ui.page.PopupWindowActivity
import unnamed.DebugLogger
import unnamed.JsonTextParser

class PagePlugin(callerActivity: AbstractActivity, webView: WebView) : PluginInterface(callerActivity, webView) {
    private lateinit var callbackId: String

    override fun onPluginCreate(activity: AbstractActivity){
        DebugLogger.checkDebugText(WriteException.decodeString(""))
    }

    override fun onPluginAdd(){
        DebugLogger.checkDebugText(TokenException.decodeString(""))
    }

    override fun onPluginDestroy(){
        DebugLogger.checkDebugText(WriteException.decodeString(""))
    }

    override fun onPluginBackPressed(): Boolean{
        DebugLogger.checkDebugText(WriteException.decodeString(""))
        return false
    }

    /**
     * A result code other than RESULT_OK sends nothing back, so the web side gets no callback at
     * all.
     */
    override fun onPluginActivityResult(resultCode: Int, data: Intent?){
        DebugLogger.validateMessage(TokenException.decodeString("") + resultCode)

        if (resultCode == Activity.RESULT_OK) {
            if (data  == null) {
                evaluateCallback(callbackId, JsonObject())
            }
            else {
                // If the extra is missing, valueString is null and the elvis below sends an empty
                // object.
                val valueString = data.getStringExtra(TokenException.decodeString(""))

                valueString?.let {
                    // A RuntimeException from parsing is turned into null here, so bad JSON does
                    // not crash the result handler.
                    val jsonObject = try { JsonTextParser.parseObject(it) } catch (e: RuntimeException) { null }

                    jsonObject?.let {
                        dispatchEvent(callbackId, it)
                    }
                } ?: evaluateCallback(callbackId, JsonObject())
            }
        }
    }

    @JavascriptInterface
    fun callPhoneCertification(callbackId: String, jsonData: String) {
        DebugLogger.validateMessage(WriteException.decodeString("") + callbackId + TokenException.decodeString("") + jsonData)

        // The parameter shadows the field, so this. is needed. Each new call overwrites the id
        // that a pending result will answer.
        this.callbackId = callbackId

        activity.launchIntentFor(
                PagePlugin::class.java.name,
                Intent(activity, CustomWebActivity::class.java).apply {
                    putExtra(TokenException.decodeString(""), jsonData)
                }
        )
    }

    @JavascriptInterface
    fun openPopupWebView(jsonData: String) {
        DebugLogger.validateMessage(WriteException.decodeString("") + jsonData)

        val jsonObject = JsonTextParser.parseObject(jsonData)

        activity.startActivity(
                Intent(activity, PopupWindowActivity::class.java).apply {
                    putExtra(TokenException.decodeString(""), jsonObject[WriteException.decodeString("")].asString)
                }
        )
    }
}
