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
import lina.channel.ldc.app.manager.y

import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.DeviceUtils
import unnamed.JsonTextParser
import unnamed.PackageInfos
import unnamed.PrefsStore

open class CoreInterface(callerActivity: AbstractActivity, webView: WebView): AbstractInterface(callerActivity, webView) {
    private val webView: WebView = webView
    private val globalDataMap = HashMap<String, String>()
    private var storage: PrefsStore = LinaApplication.instance.storage

    fun getWebView(): WebView {
        return webView
    }
    /**
     * 복잡한 객체를 앱 Global에 저장
     */
    @JavascriptInterface
    fun setGlobalData(json: String) {
        DebugLogger.d("${y.iiIIiiIiII("")}$json")
        val jsonObject = JsonTextParser.getJSONObject(json)
        val key = jsonObject.get(CommonDialog.decodeString("")).asString
        val value = jsonObject.get(y.iiIIiiIiII("")).asString
        globalDataMap.put(key, value)
    }

    /**
     * 앱 Global에 저장된 데이터 가져오기
     */
    @JavascriptInterface
    fun getGlobalData(key: String): String? {
        DebugLogger.d("${CommonDialog.decodeString("")}$key")
        return globalDataMap.get(key)
    }

    /**
     * 앱 Global에 저장된 데이터 지우기
     */
    @JavascriptInterface
    fun removeGlobalData(key: String?) {
        DebugLogger.d("${y.iiIIiiIiII("")}$key")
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
        val key = jsObject.get(y.iiIIiiIiII("")).asString
        val value = jsObject.get(CommonDialog.decodeString("")).asString
        storage.put(key, value)
    }

    /**
     * App 로컬 저장소의 데이터 반환
     */
    @JavascriptInterface
    fun getStorageData(key: String): String {
        DebugLogger.d("${y.iiIIiiIiII("")}$key")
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
        val message = messageObject.get(y.iiIIiiIiII("")).asString
        val length = messageObject.get(CommonDialog.decodeString("")).asInt
        Toast.makeText(activity, message, length).show()
    }

    /**
     * 디바이스 정보 반환
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        val object1 = JsonObject().apply {
            addProperty(y.iiIIiiIiII(""), Build.MODEL)
        }
        val object2 = JsonObject().apply {
            addProperty(CommonDialog.decodeString(""), y.iiIIiiIiII(""))
            addProperty(CommonDialog.decodeString(""), Build.VERSION.RELEASE)
        }
        object1.add(y.iiIIiiIiII(""), object2)
        val object3 = JsonObject().apply {
            val realSize = DeviceUtils.getRealScreenSize(activity)
            addProperty(CommonDialog.decodeString(""), realSize.x)
            addProperty(y.iiIIiiIiII(""), realSize.y)
            addProperty(CommonDialog.decodeString(""), DeviceUtils.getDensityDpi(activity))
        }
        object1.add(y.iiIIiiIiII(""), object3)

        return object1.toString()
    }

    /**
     * 애플리케이션 정보 반환
     */
    @JavascriptInterface
    fun getAppInfo(): String {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        val packageManager = activity.packageManager
        val packageInfo: PackageInfo = PackageInfos.getPackageInfo(activity)
        val packageName = packageInfo.applicationInfo!!.packageName
        val applicationName = packageInfo.applicationInfo!!.loadLabel(packageManager).toString()
        val applicationVersionName = packageInfo.versionName
        val applicationVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            packageInfo.versionCode.toString()
        }

        val jsObject = JsonObject().apply {
            addProperty(y.iiIIiiIiII(""), packageName)
            addProperty(CommonDialog.decodeString(""), applicationName)
            addProperty(y.iiIIiiIiII(""), applicationVersionName)
            addProperty(CommonDialog.decodeString(""), applicationVersionCode)
        }
        return jsObject.toString()
    }

    /**
     * 전화걸기
     */
    @JavascriptInterface
    fun callPhone(tel: String) {
        DebugLogger.checkDebugText("${y.iiIIiiIiII("")}$tel")
        val intent = Intent(CommonDialog.decodeString(""), Uri.parse("${y.iiIIiiIiII("")}$tel"))
        activity.startActivity(intent)
    }

    /**
     * 진동
     */
    @JavascriptInterface
    fun vibrate(duration: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$duration")

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = activity.getSystemService(y.iiIIiiIiII("")) as VibratorManager
            val effect = VibrationEffect.createOneShot(duration.toLong(), -1)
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
        activity.finishAndRemoveTask()
        exitProcess(0)
    }

    /**
     * WebView 뒤로 가기
     */
    @JavascriptInterface
    fun goBack() {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        activity.runOnUiThread {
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
        Firebase.crashlytics.setUserId(userId)
    }

    /**
     * 기본 브라우저로 링크 오픈
     */
    @JavascriptInterface
    fun openBrowser(callbackId: String, openUrl: String) {
        DebugLogger.d("${CommonDialog.decodeString("")}$callbackId${y.iiIIiiIiII("")}$openUrl")

        try {
            val intent = Intent(CommonDialog.decodeString(""), Uri.parse(openUrl))
            activity.startActivity(intent)

            val returnObject = JsonObject().apply {
                addProperty(y.iiIIiiIiII(""), CommonDialog.decodeString(""))
            }
            dispatchEvent(callbackId, returnObject)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.reportException(y.iiIIiiIiII(""), CommonDialog.decodeString(""), e)

            val returnObject = JsonObject().apply {
                addProperty(y.iiIIiiIiII(""), CommonDialog.decodeString(""))
            }
            evaluateCallback(callbackId, returnObject)

            DebugLogger.w(e)
        }
    }
}
