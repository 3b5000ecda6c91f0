/*
 * Exposes native features to page JavaScript through JavaScript-interface methods. These cover a
 * per-instance in-memory key/value map, persistent key/value storage through the application's
 * PrefsStore, toasts, device and app details, phone dialing, vibration, exiting the app, back
 * navigation, a Crashlytics user id and opening links in an external app. Methods taking a json
 * argument parse it with JsonTextParser and read fields by name, so a missing field fails with a
 * NullPointerException at asString or asInt. Getters build a Gson JsonObject and return its string
 * form. openBrowser answers the page through dispatchEvent or evaluateCallback, both inherited
 * from AbstractInterface.
 */
package lina.channel.ldc.app.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.CombinedVibration
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonObject

import kotlin.system.exitProcess

import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.ReadException

import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.DeviceUtils
import unnamed.JsonTextParser
import unnamed.PackageInfos
import unnamed.PrefsStore

/**
 * Open so subclasses can add bridge methods. It keeps its own reference to the WebView passed in,
 * which goBack uses and getWebView returns.
 */
open class CoreInterface(callerActivity: AbstractActivity, webView: WebView): AbstractInterface(callerActivity, webView) {
    private val webView: WebView = webView
    /**
     * Held in memory by this instance only, separate from the shared storage below.
     */
    private val globalDataMap = HashMap<String, String>()
    /**
     * Taken from the application singleton, so writes here are visible to any other code using
     * LinaApplication.instance.storage.
     */
    private var storage: PrefsStore = LinaApplication.instance.storage

    fun getWebView(): WebView {
        return webView
    }
    /**
     * 복잡한 객체를 앱 Global에 저장
     */
    @JavascriptInterface
    fun setGlobalData(json: String) {
        DebugLogger.d("${ReadException.decodeString("")}$json")
        // A later call with the same key overwrites the earlier value. A value that is a JSON
        // object or array fails at asString.
        val jsonObject = JsonTextParser.getJSONObject(json)
        val key = jsonObject.get(CommonDialog.decodeString("")).asString
        val value = jsonObject.get(ReadException.decodeString("")).asString
        globalDataMap.put(key, value)
    }

    /**
     * 앱 Global에 저장된 데이터 가져오기
     */
    @JavascriptInterface
    fun getGlobalData(key: String): String? {
        DebugLogger.d("${CommonDialog.decodeString("")}$key")
        // Returns null for a key that was never set or was removed.
        return globalDataMap.get(key)
    }

    /**
     * 앱 Global에 저장된 데이터 지우기
     */
    @JavascriptInterface
    fun removeGlobalData(key: String?) {
        DebugLogger.d("${ReadException.decodeString("")}$key")
        // A null or empty key clears every entry, so removeGlobalData("") wipes the whole map
        // rather than removing one key.
        if (key.isNullOrEmpty()) {
            globalDataMap.clear()
        } else {
            globalDataMap.remove(key)
        }
    }

    /**
     * App 로컬 저장소에 데이터 저장
     */
    @JavascriptInterface
    fun setStorageData(json: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$json")
        val jsObject = JsonTextParser.getJSONObject(json)
        val key = jsObject.get(ReadException.decodeString("")).asString
        val value = jsObject.get(CommonDialog.decodeString("")).asString
        // Same parsing pattern as setGlobalData, but the pair goes to the shared application
        // storage instead of the per-instance map.
        storage.put(key, value)
    }

    /**
     * App 로컬 저장소의 데이터 반환
     */
    @JavascriptInterface
    fun getStorageData(key: String): String {
        DebugLogger.d("${ReadException.decodeString("")}$key")
        // Missing keys come back as an empty string, never null, so JavaScript cannot tell an
        // absent key from an empty value.
        return storage.get(key, "")
    }

    /**
     * App 로컬 저장소의 데이터 삭제
     */
    @JavascriptInterface
    fun removeValueFromStorage(key: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$key")
        storage.remove(key)
    }

    /**
     * Toast 메시지 출력
     */
    @JavascriptInterface
    fun showToast(json: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$json")
        val messageObject = JsonTextParser.getJSONObject(json)
        val message = messageObject.get(ReadException.decodeString("")).asString
        // The number is passed straight to Toast.makeText as the duration, so 0 gives LENGTH_SHORT
        // and 1 gives LENGTH_LONG.
        val length = messageObject.get(CommonDialog.decodeString("")).asInt
        Toast.makeText(activity, message, length).show()
    }

    /**
     * 디바이스 정보 반환
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        // Builds nested JSON: a device object holding the model, plus an OS sub-object and a
        // screen sub-object added below.
        val deviceInfo = JsonObject().apply {
            addProperty(ReadException.decodeString(""), Build.MODEL)
        }
        val osInfo = JsonObject().apply {
            addProperty(CommonDialog.decodeString(""), ReadException.decodeString(""))
            addProperty(CommonDialog.decodeString(""), Build.VERSION.RELEASE)
        }
        deviceInfo.add(ReadException.decodeString(""), osInfo)
        val screenInfo = JsonObject().apply {
            // The size is read once, so both dimensions come from the same measurement.
            val realSize = DeviceUtils.getRealScreenSize(activity)
            addProperty(CommonDialog.decodeString(""), realSize.x)
            addProperty(ReadException.decodeString(""), realSize.y)
            addProperty(CommonDialog.decodeString(""), DeviceUtils.getDensityDpi(activity))
        }
        deviceInfo.add(ReadException.decodeString(""), screenInfo)

        return deviceInfo.toString()
    }

    /**
     * 애플리케이션 정보 반환
     */
    @JavascriptInterface
    fun getAppInfo(): String {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        val packageManager = activity.packageManager
        val packageInfo: PackageInfo = PackageInfos.getPackageInfo(activity)
        // The !! throws if the package info carries no applicationInfo.
        val packageName = packageInfo.applicationInfo!!.packageName
        val applicationName = packageInfo.applicationInfo!!.loadLabel(packageManager).toString()
        val applicationVersionName = packageInfo.versionName
        // longVersionCode exists only from API 28 (P), so older devices use the int versionCode.
        // Both are turned into strings, so JavaScript always receives the same type.
        val applicationVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            packageInfo.versionCode.toString()
        }

        val jsObject = JsonObject().apply {
            addProperty(ReadException.decodeString(""), packageName)
            addProperty(CommonDialog.decodeString(""), applicationName)
            addProperty(ReadException.decodeString(""), applicationVersionName)
            addProperty(CommonDialog.decodeString(""), applicationVersionCode)
        }
        return jsObject.toString()
    }

    /**
     * 전화걸기
     */
    @JavascriptInterface
    fun callPhone(tel: String) {
        DebugLogger.checkDebugText("${ReadException.decodeString("")}$tel")
        // tel is appended as is after the prefix before Uri.parse. Only the string is joined; the
        // number is not reformatted.
        val intent = Intent(CommonDialog.decodeString(""), Uri.parse("${ReadException.decodeString("")}$tel"))
        activity.startActivity(intent)
    }

    /**
     * 진동
     */
    @JavascriptInterface
    fun vibrate(duration: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$duration")

        // API 31 and later use VibratorManager, API 26 to 30 a one-shot VibrationEffect, and older
        // versions the plain millisecond vibrate. duration goes through toLong, so a non-numeric
        // string throws NumberFormatException. The -1 is VibrationEffect.DEFAULT_AMPLITUDE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = activity.getSystemService(ReadException.decodeString("")) as VibratorManager
            val effect = VibrationEffect.createOneShot(duration.toLong(), -1)
            // createParallel plays the same one-shot effect on all of the device's vibrators at
            // once.
            val combinedEffect = CombinedVibration.createParallel(effect)

            vibratorManager.vibrate(combinedEffect)
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val vibrator = activity.getSystemService(CommonDialog.decodeString("")) as Vibrator
            val effect = VibrationEffect.createOneShot(duration.toLong(), -1)

            vibrator.vibrate(effect)
        } else {
            val vibrator = activity.getSystemService(CommonDialog.decodeString("")) as Vibrator

            vibrator.vibrate(duration.toLong())
        }
    }
    /**
     * App 종료
     */
    @JavascriptInterface
    fun finishApp() {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        // Removes the task from recents first, then exitProcess(0) ends the whole process, so
        // nothing after this runs.
        activity.finishAndRemoveTask()
        exitProcess(0)
    }

    /**
     * WebView 뒤로 가기
     */
    @JavascriptInterface
    fun goBack() {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        // Bridge calls arrive off the UI thread, while WebView navigation must run on it, hence
        // runOnUiThread.
        activity.runOnUiThread {
            // At the first history entry nothing happens, and the page gets no reply.
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
    }

    /**
     * Firebase UserId Set
     */
    @JavascriptInterface
    fun setUserId(userId: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$userId")
        // Later Crashlytics reports from this process carry this id.
        Firebase.crashlytics.setUserId(userId)
    }

    /**
     * 기본 브라우저로 링크 오픈
     */
    @JavascriptInterface
    fun openBrowser(callbackId: String, openUrl: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$callbackId${ReadException.decodeString("")}$openUrl")

        try {
            val intent = Intent(CommonDialog.decodeString(""), Uri.parse(openUrl))
            activity.startActivity(intent)

            val returnObject = JsonObject().apply {
                addProperty(ReadException.decodeString(""), CommonDialog.decodeString(""))
            }
            // On success the result goes through dispatchEvent. The failure path below uses
            // evaluateCallback, both with the same callbackId.
            dispatchEvent(callbackId, returnObject)
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught, meaning no installed app can handle the
            // URL. Other exceptions propagate to the caller.
            CrashReporter.reportException(ReadException.decodeString(""), CommonDialog.decodeString(""), e)

            val returnObject = JsonObject().apply {
                addProperty(ReadException.decodeString(""), CommonDialog.decodeString(""))
            }
            evaluateCallback(callbackId, returnObject)

            DebugLogger.w(e)
        }
    }
}
