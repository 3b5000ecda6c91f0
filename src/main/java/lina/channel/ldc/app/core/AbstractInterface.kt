/*
 * Sends events and callback payloads from native code into a WebView as JSON. Every public entry
 * point ends in buildScript, which wraps the payload in a new object and hands it through
 * executeScript to WebViewBridge.callJsFunction, with the event name passed alongside. The String
 * overloads parse their text with JsonTextParser and then delegate to the JsonObject form. The
 * activity and WebView are mutable state set at construction and replaceable later, so each script
 * goes to whichever WebView is bound when the call is made.
 */
package lina.channel.ldc.app.core

import android.webkit.WebView
import com.google.gson.JsonObject
import lina.channel.ldc.app.manager.PluginLoadException
import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.JsonFieldReader
import unnamed.JsonTextParser
import unnamed.WebViewBridge

/**
 * 绑定 Activity 与 WebView 的 JS 接口基类
 */
open class AbstractInterface {

    //  当前绑定的 Activity
    var activity: AbstractActivity
    //  当前绑定的 WebView
    private var webView: WebView

    /**
     * Both references are required up front, so an instance always has a target WebView before any
     * dispatch.
     */
    constructor(callerActivity: AbstractActivity, view: WebView) {
        this.activity = callerActivity
        this.webView = view
    }

    open fun attachActivity(activity: AbstractActivity) {
        DebugLogger.checkDebugText(CommonDialog.decode(""))
        this.activity = activity
    }

    /**
     * Replacing the view redirects all later dispatches, while scripts already sent stay with the
     * previous view.
     */
    open fun setWebView(view: WebView) {
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
        this.webView = view
    }

    /**
     * 用于对 WebView 中的 JS 事件派遣处理
     *
     * @param eventName 事件名字
     * @param data 携带的数据
     */
    fun dispatchEvent(eventName: String, data: JsonObject) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, CommonDialog.decode(""))
            .append(eventName)
            .append(PluginLoadException.decode(""))
            .append(data)
            .toString())
        buildScript(eventName, "", data)
    }

    fun dispatchEvent(eventName: String, data: String) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, PluginLoadException.decode(""))
            .append(eventName)
            .append(CommonDialog.decode(""))
            .append(data).toString())
        // The text becomes a JsonObject and the JsonObject overload does the rest, so both
        // overloads send the same shape of payload.
        dispatchEvent(eventName, JsonTextParser.parseObject(data))
    }

    fun evaluateCallback(eventName: String, data: JsonObject) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, PluginLoadException.decode(""))
            .append(eventName)
            .append(CommonDialog.decode(""))
            .append(data).toString())
        buildScript(eventName, "", data)
    }

    fun evaluateCallback(eventName: String, data: String) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, PluginLoadException.decode(""))
            .append(eventName)
            .append(CommonDialog.decode(""))
            .append(data).toString())
        evaluateCallback(eventName, JsonTextParser.parseObject(data))
    }

    fun sendCallback(eventName: String, data: JsonObject) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, PluginLoadException.decode(""))
            .append(eventName)
            .append(CommonDialog.decode(""))
            .append(data).toString())
        buildScript(eventName, "", data)
    }

    fun respondWith(eventName: String, data: String) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, CommonDialog.decode(""))
            .append(eventName)
            .append(PluginLoadException.decode(""))
            .append(data).toString())
        // This delegates to sendCallback, so a text payload takes the same path as an object
        // payload.
        sendCallback(eventName, JsonTextParser.parseObject(data))
    }

    /**
     *
     * 通过调用 WebView 的方式回调数据
     *
     * @param eventName 事件名字
     * @param data 返回的数据
     */
    private fun executeScript(eventName: String, data: String) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, PluginLoadException.decode(""))
            .append(data).toString())
        // eventName is passed on unchanged, and the payload arrives here already serialized as
        // JSON text.
        WebViewBridge.callJsFunction(webView, eventName, data)
    }

    private fun buildScript(eventName: String, data: String, params: JsonObject) {
        DebugLogger.validateString(StringBuilder()
            .insert(0, CommonDialog.decode(""))
            .append(eventName)
            .append(PluginLoadException.decode(""))
            .append(params)
            .toString())
        // A fresh object is built on every call, so nothing from an earlier dispatch carries into
        // this payload.
        val jsonObject = JsonObject()
        jsonObject.addProperty(CommonDialog.decode(""), data)

        // For example, params {} sends just the one-property wrapper, while params {"id":1} sends
        // the result of JsonFieldReader.merge on the wrapper and params.
        if (params.entrySet().isEmpty()) {
            DebugLogger.checkDebugText(PluginLoadException.decode(""))
            executeScript(eventName, jsonObject.toString())
        } else {
            DebugLogger.checkDebugText(PluginLoadException.decode(""))
            executeScript(eventName, JsonFieldReader.merge(jsonObject, params).toString())
        }
    }

    companion object {
        const val EMPTY_TAG = ""
        const val EMPTY_PREFIX = ""
        const val EMPTY_SUFFIX = ""
    }
}
