/*
 * Bridges JavaScript in a WebView to push-message SDK request classes such as NewMsg, ReadMsg,
 * Login, Logout, GetConfig and SetConfig. The page calls a @JavascriptInterface method with a
 * callbackId, and string arguments that are often JSON. The method logs the call, parses any JSON
 * with JsonTextParser and starts an SDK request. The request's asynchronous callback sends success
 * payloads to dispatchEvent and failure payloads, the result's jsonObject as text, to
 * evaluateCallback under the same callbackId. The notification-settings flow stores
 * pendingCallbackId so that a later dialog decline can still answer the page. Because of this,
 * moveNotificationSetting must run before that dialog can act.
 */
package lina.channel.ldc.app.plugin

import android.content.Intent
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.NotificationManagerCompat

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tms.sdk.TMS
import com.tms.sdk.api.request.GetConfig
import com.tms.sdk.api.request.Login
import com.tms.sdk.api.request.Logout
import com.tms.sdk.api.request.NewMsg
import com.tms.sdk.api.request.ReadMsg
import com.tms.sdk.api.request.SetConfig
import com.tms.sdk.bean.Msg

import java.util.ArrayList

import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.TransportException

import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.JsonTextParser
import unnamed.LoadingDialog
import unnamed.MessageJsonMapper

class PushPlugin(callerActivity: AbstractActivity, webView: WebView) : PluginInterface(callerActivity, webView) {
    companion object {
        private val emptyPlaceholder: String = ""
        private var cachedValue: String = ""
    }

    /**
     * Set only by moveNotificationSetting and read only by the decline handler in
     * requestNotificationPermission. Each new call overwrites it, so only the latest page request
     * gets the decline answer. While it is null, that answer is dropped.
     */
    private var pendingCallbackId: String? = null

    override fun onPluginCreate(activity: AbstractActivity) {
        DebugLogger.checkDebugText(TransportException.decode(""))
    }

    override fun onPluginAdd() {
        DebugLogger.checkDebugText(TransportException.decode(""))
    }

    override fun onPluginDestroy() {
        DebugLogger.checkDebugText(TransportException.decode(""))
    }

    /**
     * Always returns false, whatever the state of any pending request.
     */
    override fun onPluginBackPressed(): Boolean {
        DebugLogger.checkDebugText(TransportException.decode(""))
        return false
    }

    /**
     * Only logs the result code and intent. It does not read or clear pendingCallbackId.
     */
    override fun onPluginActivityResult(resultCode: Int, data: Intent?) {
        DebugLogger.validateMessage(TransportException.decode("") + resultCode + LoadingDialog.decode("") + data)
    }

    /**
     * The choice rests only on emptiness. For example, grpCd "" runs
     * fetchAllPushMessages(callbackId), while any non-empty value such as "A" runs
     * fetchGroupPushMessages(callbackId, "A").
     */
    @JavascriptInterface
    fun getAllPushMessages(callbackId: String, grpCd: String) {
        DebugLogger.validateMessage(TransportException.decode("") + callbackId + LoadingDialog.decode("") + grpCd)
        if (grpCd.isEmpty()) {
            fetchAllPushMessages(callbackId)
        } else {
            fetchGroupPushMessages(callbackId, grpCd)
        }
    }

    /**
     * The message list is wrapped under a single key in a new JsonObject before dispatch. A
     * failure forwards the SDK result JSON unchanged and also reports grpCd to CrashReporter so
     * the failing group can be seen.
     */
    private fun fetchGroupPushMessages(callbackId: String, grpCd: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId + TransportException.decode("") + grpCd)
        NewMsg(activity).request(grpCd) { result, list ->
            if (result.isSuccess) {
                val array = toJsonArray(list)
                DebugLogger.validateString(TransportException.decode("") + array)
                val json = JsonObject()
                json.add(LoadingDialog.decode(""), array)
                dispatchEvent(callbackId, json)
            } else {
                val errorJson = result.jsonObject.toString()
                evaluateCallback(callbackId, errorJson)
                CrashReporter.reportError(LogCategory.PUSH, LoadingDialog.decode(""), TransportException.decode("") + grpCd + LoadingDialog.decode("") + result.jsonObject)
            }
        }
    }

    /**
     * Follows the same success and failure handling as the group fetch, but without a group
     * filter, so the report carries only the result JSON.
     */
    private fun fetchAllPushMessages(callbackId: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId)
        NewMsg(activity).request { result, list ->
            if (result.isSuccess) {
                val array = toJsonArray(list)
                DebugLogger.validateString(LoadingDialog.decode("") + array)
                val json = JsonObject()
                json.add(TransportException.decode(""), array)
                dispatchEvent(callbackId, json)
            } else {
                val errorJson = result.jsonObject.toString()
                evaluateCallback(callbackId, errorJson)
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + result.jsonObject)
            }
        }
    }

    @JavascriptInterface
    fun getPushMessages(callbackId: String, jsonStr: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId + TransportException.decode("") + jsonStr)
        val json = JsonTextParser.parseObject(jsonStr)
        json.get(LoadingDialog.decode("")).asString
        val mode = json.get(TransportException.decode("")).asString
        val page = json.get(TransportException.decode("")).asInt
        val pageSize = json.get(LoadingDialog.decode("")).asInt
        TMS.getInstance(activity.applicationContext)
        // A mode equal to the first constant uses the page-only overload. Any other mode uses the
        // three-argument overload. Its boolean is true only for the second constant, so an
        // unrecognised mode is sent as request(false, page, pageSize).
        if (mode == TransportException.decode("")) {
            NewMsg(activity).request(page, pageSize) { result, list ->
                if (result.isSuccess) {
                    val array = toJsonArray(list)
                    DebugLogger.validateString(LoadingDialog.decode("") + array)
                    val json1 = JsonObject()
                    json1.add(TransportException.decode(""), array)
                    dispatchEvent(callbackId, json1)
                } else {
                    val errorJson = result.jsonObject.toString()
                    evaluateCallback(callbackId, errorJson)
                    CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + result.jsonObject)
                }
            }
        } else {
            val isAltMode = mode == LoadingDialog.decode("")
            NewMsg(activity).request(isAltMode, page, pageSize) { result, list ->
                if (result.isSuccess) {
                    val array = toJsonArray(list)
                    DebugLogger.validateString(LoadingDialog.decode("") + array)
                    val json1 = JsonObject()
                    json1.add(TransportException.decode(""), array)
                    dispatchEvent(callbackId, json1)
                } else {
                    val errorJson = result.jsonObject.toString()
                    evaluateCallback(callbackId, errorJson)
                    CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + result.jsonObject)
                }
            }
        }
    }

    /**
     * Keeps the SDK list order, with one mapped object per Msg. An empty list gives an empty
     * array, which callers still dispatch as a success.
     */
    private fun toJsonArray(list: ArrayList<Msg>): JsonArray {
        DebugLogger.checkDebugText(TransportException.decode(""))
        val array = JsonArray()
        for (msg in list) {
            val json = MessageJsonMapper.toJsonObject(msg)
            array.add(json)
        }
        return array
    }

    @JavascriptInterface
    fun getPushMessageCount(callbackId: String, grpCd: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId + TransportException.decode("") + grpCd)
        val instance = TMS.getInstance(activity.applicationContext)
        val json = JsonObject()
        json.addProperty(LoadingDialog.decode(""), instance.allMsgsCount)
        json.addProperty(TransportException.decode(""), instance.allOfUnreadCount)
        dispatchEvent(callbackId, json)
    }

    @JavascriptInterface
    fun readPushMessage(callbackId: String, msgId: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId + TransportException.decode("") + msgId)
        ReadMsg(activity).request(msgId) { result ->
            if (result.isSuccess) {
                val resultJson = result.jsonObject.toString()
                dispatchEvent(callbackId, resultJson)
            } else {
                val resultJson = result.jsonObject.toString()
                evaluateCallback(callbackId, resultJson)
            }
        }
    }

    @JavascriptInterface
    fun loginToPushServer(callbackId: String, jsonStr: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId + TransportException.decode("") + jsonStr)
        val loginId = JsonTextParser.parseObject(jsonStr).get(LoadingDialog.decode("")).asString
        Login(activity).request(loginId) { result, _, _ ->
            if (result.isSuccess) {
                val resultJson = result.jsonObject.toString()
                dispatchEvent(callbackId, resultJson)
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + jsonStr + TransportException.decode("") + result.jsonObject)
            } else {
                val resultJson = result.jsonObject.toString()
                evaluateCallback(callbackId, resultJson)
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + jsonStr + TransportException.decode("") + result.jsonObject)
            }
        }
    }

    @JavascriptInterface
    fun logoutFromPushServer(callbackId: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId)
        Logout(activity).request { result, _, _ ->
            if (result.isSuccess) {
                val resultJson = result.jsonObject.toString()
                dispatchEvent(callbackId, resultJson)
                CrashReporter.reportError(LogCategory.PUSH, LoadingDialog.decode(""), TransportException.decode("") + result.jsonObject)
            } else {
                val resultJson = result.jsonObject.toString()
                evaluateCallback(callbackId, resultJson)
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + result.jsonObject)
            }
        }
    }

    @JavascriptInterface
    fun allowPush(callbackId: String, jsonStr: String) {
        DebugLogger.validateMessage(LoadingDialog.decode("") + callbackId + TransportException.decode("") + jsonStr)
        val json = JsonTextParser.parseObject(jsonStr)
        val primaryFlag = json.get(LoadingDialog.decode("")).asBoolean
        val secondaryFlag = json.get(TransportException.decode("")).asBoolean
        SetConfig(activity).request(primaryFlag, secondaryFlag) { result, _, _ ->
            if (result.isSuccess) {
                val resultJson = result.jsonObject.toString()
                dispatchEvent(callbackId, resultJson)
                CrashReporter.reportError(LogCategory.PUSH, LoadingDialog.decode(""), TransportException.decode("") + result.jsonObject)
            } else {
                val resultJson = result.jsonObject.toString()
                evaluateCallback(callbackId, resultJson)
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + result.jsonObject)
            }
        }
    }

    @JavascriptInterface
    fun getPushConfig(callbackId: String) {
        DebugLogger.validateMessage(TransportException.decode("") + callbackId)
        GetConfig(activity).request { result, firstSetting, secondSetting, _ ->
            if (result.isSuccess) {
                val json = JsonObject()
                json.addProperty(LoadingDialog.decode(""), firstSetting)
                json.addProperty(TransportException.decode(""), secondSetting)
                dispatchEvent(callbackId, json)
                CrashReporter.reportError(LogCategory.PUSH, LoadingDialog.decode(""), TransportException.decode("") + json)
            } else {
                val errorJson = result.jsonObject.toString()
                evaluateCallback(callbackId, errorJson)
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode("") + result.jsonObject)
            }
        }
    }

    @JavascriptInterface
    fun moveNotificationSetting(callbackId: String) {
        DebugLogger.validateMessage(TransportException.decode("") + callbackId)
        pendingCallbackId = callbackId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.hasPermissions(arrayOf(LoadingDialog.decode("")))) {
                activity.launchAppNotificationSettings()
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode(""))
            } else {
                requestNotificationPermission()
                CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode(""))
            }
        } else {
            activity.launchAppNotificationSettings()
            CrashReporter.reportError(LogCategory.PUSH, TransportException.decode(""), LoadingDialog.decode(""))
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so the dialog is built and shown inside
     * runOnUiThread. Agreeing opens settings with this class name. Declining sends
     * SetConfig(false, false) and then answers pendingCallbackId with an empty object, whether or
     * not that request succeeded.
     */
    private fun requestNotificationPermission() {
        DebugLogger.checkDebugText(LoadingDialog.decode(""))
        activity.runOnUiThread {
            val dialog = CommonDialog(activity)
            dialog.setMessage(R.string.permission_alert_push_nessisary)
            dialog.setPositiveButton(R.string.btn_agree) { v -> activity.launchAppNotificationSettingsFor(PushPlugin::class.java.name) }
            dialog.setNegativeButton(R.string.btn_not_agree) { v ->
                SetConfig(activity).request(false, false) { result, _, _ ->
                    val callbackId = pendingCallbackId ?: return@request
                    sendCallback(callbackId, JsonObject())
                }
            }
            dialog.show()
        }
    }

    @JavascriptInterface
    fun isNotificationPermissionEnabled(): String {
        DebugLogger.checkDebugText(TransportException.decode(""))
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.hasPermissions(arrayOf(LoadingDialog.decode(""))).toString()
        } else {
            NotificationManagerCompat.from(activity).areNotificationsEnabled().toString()
        }
    }
}
