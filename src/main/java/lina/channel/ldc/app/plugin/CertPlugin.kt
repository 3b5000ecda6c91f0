/*
 * Exposes a certificate library to JavaScript in a WebView, covering listing, deleting, importing,
 * exporting, signing with and changing the password of certificates. onPluginCreate builds
 * icrProtocol and certManager only when RSKSWCertManager reports a non-negative library state.
 * Every JavaScript entry point re-checks that state through checkLibraryState before it touches
 * certManager. Callback-style methods report success through dispatchEvent and failure through
 * evaluateCallback, while signCert and checkCertPassword return their result string directly.
 * getCertList and deleteCert store the callback id and subject name in fields, because
 * loadCertList and deleteCertificate take no arguments and run directly only on Android 10 and
 * later; on older versions a permission request is issued instead.
 */
package lina.channel.ldc.app.plugin

import android.os.Build
import android.content.Intent
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dalleria.crypto.KSBase64
import com.dalleria.ksw.RSKSWCertManager
import com.dalleria.ksw.RSKSWCertificate
import com.dalleria.ksw.RSKSWDefine
import com.dalleria.ksw.RSKSWException
import com.dalleria.ksw.RSKSWICRProtocol
import com.dalleria.ksw.RSKSWUtils

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.TokenException
import lina.channel.ldc.app.manager.ZipException

import unnamed.CertificateMap
import unnamed.DebugLogger
import unnamed.JsonMapConverter
import unnamed.JsonTextParser

class CertPlugin(
    callerActivity: AbstractActivity,
    webView: WebView
) : PluginInterface(callerActivity, webView) {

    // 변수 선언부 (Lateinit)
    private lateinit var certManager: RSKSWCertManager
    /**
     * Filled by loadCertList from certManager.arrCert on each listing; it is a lateinit property,
     * so reading it before a listing has run throws.
     */
    private lateinit var certList: ArrayList<RSKSWCertificate>
    /**
     * Set by deleteCert and read by deleteCertificate, which looks the certificate up by this
     * subject DN.
     */
    private lateinit var subjectName: String
    /**
     * Holds the id of the last getCertList or deleteCert call so that the argument-less
     * loadCertList and deleteCertificate know where to answer; a newer call overwrites an older
     * one.
     */
    private lateinit var pendingCallbackId: String

    // 프로토콜 (라이브러리 활성화 확인 후 생성)
    lateinit var icrProtocol: RSKSWICRProtocol

    // Android 버전 체크는 한 번만.
    val isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Sets the SHA1 security level before anything else. If the library state is negative, the
     * method logs, reports and returns early, leaving icrProtocol and certManager unassigned.
     * Later entry points rely on checkLibraryState re-reading that state to avoid touching them.
     */
    @Throws(RSKSWException::class)
    override fun onPluginCreate(caller: AbstractActivity) {
        // 1. 설정 (변수에 담지 않아도 되는 일회성 설정)
        RSKSWICRProtocol.securityLevel = RSKSWICRProtocol.RSKSWConstCRSecLevel_SHA1

        // 3. 상태 체크
        val state: Int = RSKSWCertManager.getLibraryState(activity)

        if (state < 0) {
            // The message ends with a fresh reading of the library state code, for example a
            // trailing -1 when the library reports -1.
            val err = "${TokenException.decodeString("")}${RSKSWCertManager.getLibraryState(activity)}"
            DebugLogger.validateMessage(err)
            CrashReporter.reportError(LogCategory.INFO, ZipException.decodeString(""), TokenException.decodeString(""))
            return
        }

        // 2. 프로토콜 생성 (명시적 할당)
        icrProtocol = RSKSWICRProtocol(caller, ZipException.decodeString(""), 10500)

        // 4. 매니저 생성 (명시적 할당)
        certManager = RSKSWCertManager.getInstance(activity)
    }

    /**
     * Only logs; the plugin does no extra work when it is added.
     */
    override fun onPluginAdd() {
        DebugLogger.checkDebugText(ZipException.decodeString(""))
    }

    /**
     * Returns true when the library state is zero or above. With a non-null callbackId, a negative
     * state is also sent to JavaScript through evaluateCallback with the state code appended. The
     * synchronous methods pass null, so nothing is sent and they build their own return value.
     */
    private fun checkLibraryState(callbackId: String?): Boolean {
        DebugLogger.validateMessage("${TokenException.decodeString("")}${callbackId}")
        val state: Int = RSKSWCertManager.getLibraryState(activity)

        if (state < 0) {
            callbackId?.let {
                val json = JsonObject().apply {
                    addProperty(ZipException.decodeString(""), "${TokenException.decodeString("")}${RSKSWCertManager.getLibraryState(activity)}")
                }
                evaluateCallback(it, json)
                CrashReporter.reportError(LogCategory.INFO, ZipException.decodeString(""), TokenException.decodeString(""))
            }
            // Returns false even when callbackId is null, so callers must stop on false whether or
            // not JavaScript was told.
            return false
        }

        return true
    }

    /**
     * Only logs; no certificate state is released on destroy.
     */
    override fun onPluginDestroy() {
        DebugLogger.checkDebugText(TokenException.decodeString(""))
    }

    /**
     * Logs and answers false without any further handling.
     */
    override fun onPluginBackPressed(): Boolean {
        DebugLogger.checkDebugText(ZipException.decodeString(""))
        return false
    }

    /**
     * Logs only; the result code and intent are ignored.
     */
    override fun onPluginActivityResult(code: Int, intent: Intent?) {
        DebugLogger.checkDebugText(TokenException.decodeString(""))
    }

    @JavascriptInterface
    fun getCertList(callbackId: String) {
        DebugLogger.checkDebugText("${TokenException.decodeString("")}${callbackId}")
        if (!checkLibraryState(callbackId)) return

        // Saved before branching, because on older Android versions loadCertList does not run from
        // this call.
        pendingCallbackId = callbackId

        // On Android 10 and later the app storage is read without a runtime permission. Earlier
        // versions first request requiredPermissions with operation code 0.
        if (isQOrLater) {
            loadCertList()
        } else {
            requestPermissionFor(callbackId, 0)
        }
    }

    /**
     * Picks app or external storage by Android version and loads NPKI and GPKI certificates. It
     * then answers pendingCallbackId with either an error message or a JSON array of certificates.
     */
    fun loadCertList() {
        DebugLogger.checkDebugText(TokenException.decodeString(""))
        try {
            // Android 10 이상은 앱 저장소, 미만은 외부 저장소에서 NPKI, GPKI 인증서를 읽는다
            val storageMode = if (isQOrLater) RSKSWDefine.STORAGE_APP else RSKSWDefine.STORAGE_EXTERNAL
            // The storage mode and both PKI flags are combined with bitwise or into a single
            // loading mode.
            certManager.setCertLoadingMode(storageMode or RSKSWDefine.LOAD_NPKI or RSKSWDefine.LOAD_GPKI)
            certList = certManager.arrCert
        } catch (e: RSKSWException) {
            CrashReporter.reportException(TokenException.decodeString(""), ZipException.decodeString(""), e)
            val msg = activity.getString(R.string.cert_msg_get_list_fail)
            // On a library error the answer is the localized failure text, sent through
            // evaluateCallback rather than as JSON.
            evaluateCallback(pendingCallbackId, msg)
            CrashReporter.reportError(LogCategory.INFO, TokenException.decodeString(""), ZipException.decodeString(""))
            return
        }

        // An empty store is not an error; JavaScript receives an empty JsonArray through
        // dispatchEvent.
        if (certList.size == 0) {
            val json = JsonObject().apply {
                add(TokenException.decodeString(""), JsonArray())
            }
            dispatchEvent(pendingCallbackId, json)
            CrashReporter.reportError(LogCategory.INFO, ZipException.decodeString(""), TokenException.decodeString(""))
            return
        }

        try {
            val jsonArray = JsonArray()
            // Each certificate is wrapped in a CertificateMap and converted to a JsonObject, so
            // three certificates give a three-element array.
            for (cert in certList) {
                jsonArray.add(JsonMapConverter.toJsonObject(CertificateMap(cert)))
            }
            val json = JsonObject().apply {
                add(TokenException.decodeString(""), jsonArray)
            }
            dispatchEvent(pendingCallbackId, json)
            CrashReporter.reportError(LogCategory.INFO, ZipException.decodeString(""), "${TokenException.decodeString("")}${jsonArray}")
        } catch (e: UnsupportedEncodingException) {
            CrashReporter.reportException(ZipException.decodeString(""), TokenException.decodeString(""), e)
            val msg = activity.getString(R.string.cert_msg_get_list_fail)
            evaluateCallback(pendingCallbackId, msg)
        }
    }

    /**
     * The operation code travels with the callback id into PermissionGrantCallback: getCertList
     * passes 0 and deleteCert passes 1.
     */
    private fun requestPermissionFor(callbackId: String, i: Int) {
        DebugLogger.validateMessage("${TokenException.decodeString("")}${callbackId}${ZipException.decodeString("")}${i}")
        activity.requestPermissions(requiredPermissions, PermissionGrantCallback(i, this, callbackId))
    }

    @JavascriptInterface
    fun deleteCert(callbackId: String, subjectName: String) {
        DebugLogger.validateMessage("${TokenException.decodeString("")}${callbackId}${ZipException.decodeString("")}${subjectName}")

        if (!checkLibraryState(callbackId)) return

        // Both values must be stored before deleteCertificate runs, whether it runs immediately or
        // through the permission path with code 1.
        pendingCallbackId = callbackId
        this.subjectName = subjectName

        if (isQOrLater) {
            deleteCertificate()
        } else {
            requestPermissionFor(callbackId, 1)
        }
    }

    fun deleteCertificate() {
        DebugLogger.checkDebugText(ZipException.decodeString(""))
        CrashReporter.reportError(LogCategory.INFO, TokenException.decodeString(""), ZipException.decodeString(""))
        // A library exception is turned into false, so a thrown error and an unsuccessful delCert
        // both produce the same error callback.
        val deleted = try {
            certManager.delCert(certManager.getCertBySubjectDn(subjectName))
        } catch (e: RSKSWException) {
            CrashReporter.reportException(ZipException.decodeString(""), TokenException.decodeString(""), e)
            false
        }
        if (deleted) {
            // Success carries an empty JsonObject; JavaScript only learns that the delete worked.
            dispatchEvent(pendingCallbackId, JsonObject())
        } else {
            val errJson = JsonObject().apply {
                addProperty(ZipException.decodeString(""), TokenException.decodeString(""))
            }
            evaluateCallback(pendingCallbackId, errJson)
        }
    }

    @JavascriptInterface
    fun getCertNumber(callbackId: String) {
        DebugLogger.validateMessage("${TokenException.decodeString("")}${callbackId}")
        if (!checkLibraryState(callbackId)) return

        // The task runs in a new main-thread coroutine scope, and its result is delivered by
        // RequestCertNumberTask rather than by this method.
        CoroutineScope(Dispatchers.Main).launch {
            RequestCertNumberTask(this@CertPlugin, callbackId).execute()
        }
    }

    @JavascriptInterface
    fun importCert(callbackId: String) {
        DebugLogger.validateMessage("${TokenException.decodeString("")}${callbackId}")
        if (!checkLibraryState(callbackId)) return

        CoroutineScope(Dispatchers.Main).launch {
            // Import work is handed to CertManagerInitTask on the main dispatcher, with the
            // callback id for its answer.
            CertManagerInitTask(this@CertPlugin, callbackId).execute()
        }
    }

    @JavascriptInterface
    fun exportCert(callbackId: String, jsonStr: String) {
        DebugLogger.validateMessage("${TokenException.decodeString("")}${callbackId}${ZipException.decodeString("")}${jsonStr}")
        if (!checkLibraryState(callbackId)) return

        val json = JsonTextParser.parseObject(jsonStr)
        val name = json.get("")?.asString
        val certNumber = json.get(TokenException.decodeString(""))?.asString

        // Both fields must be present and non-empty; if either is missing, JavaScript gets an
        // error and no registration task starts.
        if (name.isNullOrEmpty() || certNumber.isNullOrEmpty()) {
            val errJson = JsonObject().apply {
                addProperty(ZipException.decodeString(""), TokenException.decodeString(""))
            }
            evaluateCallback(callbackId, errJson)
            CrashReporter.reportError(LogCategory.INFO, ZipException.decodeString(""), TokenException.decodeString(""))
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                // Registration receives the name, callback id and certificate number in that
                // order.
                CertRegistrationAction(this@CertPlugin, name, callbackId, certNumber).execute()
            }
        }
    }

    /**
     * Runs synchronously and returns a JSON string instead of using a callback. A negative library
     * state makes it return an empty string. The first three fields are read with !!, while the
     * transkey field may be absent.
     */
    @JavascriptInterface
    fun signCert(jsonStr: String): String {
        DebugLogger.validateMessage(ZipException.decodeString(""))
        if (!checkLibraryState(null)) return ""
        
        val json = JsonTextParser.parseObject(jsonStr)
        val subjectDn = json.get("")!!.asString
        val encodedPwd = json.get(ZipException.decodeString(""))!!.asString
        val msg = json.get(TokenException.decodeString(""))!!.asString
        val mtransKeyJson = json.get(ZipException.decodeString(""))?.asString
        
        val resultJson = JsonObject()
        try {
            // The password mode is configured from the Base64-decoded transkey field before the
            // decoded password is passed to cmsSign and getRandom.
            certManager.setCertPwdModeMTranskey(Base64.decode(mtransKeyJson, Base64.DEFAULT))
            val pwd = RSKSWUtils.decode(encodedPwd, RSKSWUtils.BASE64)
            val cert = certManager.getCertBySubjectDn(subjectDn)
            // The message is signed as UTF-8 bytes. The signature and random value are each
            // KSBase64-encoded and stored as UTF-8 text.
            val sign = certManager.cmsSign(cert, msg.toByteArray(Charsets.UTF_8), pwd)
            val random = certManager.getRandom(cert, pwd)
            
            resultJson.addProperty(TokenException.decodeString(""), "")
            resultJson.addProperty(ZipException.decodeString(""), String(KSBase64.encode(sign), Charsets.UTF_8))
            resultJson.addProperty(ZipException.decodeString(""), String(KSBase64.encode(random), Charsets.UTF_8))
            
        } catch (e: RSKSWException) {
            CrashReporter.reportException(ZipException.decodeString(""), TokenException.decodeString(""), e)
            resultJson.addProperty(ZipException.decodeString(""), "")
            resultJson.addProperty(TokenException.decodeString(""), e.message)
            resultJson.addProperty(ZipException.decodeString(""), e.errorCode)
        }
        
        DebugLogger.validateString(TokenException.decodeString(""))
        CrashReporter.reportError(LogCategory.INFO, ZipException.decodeString(""), TokenException.decodeString(""))
        
        return resultJson.toString()
    }
    @JavascriptInterface
    fun checkCertPassword(jsonStr: String): String {
        DebugLogger.validateMessage(ZipException.decodeString(""))
        if (!checkLibraryState(null)) {
            return "${TokenException.decodeString("")}${RSKSWCertManager.getLibraryState(activity)}"
        }
        val json = JsonTextParser.parseObject(jsonStr)
        val subjectDn = json.get("")?.asString
        val encodedPwd = json.get(ZipException.decodeString(""))?.asString
        val mtransKeyJson = json.get(TokenException.decodeString(""))
        
        // The certificate is found, the password decoded and the transkey mode set before
        // checkPassword. Any library exception along the way yields false.
        val result = try {
            val mtransKeyJsonString = mtransKeyJson?.asString
            val cert = certManager.getCertBySubjectDn(subjectDn)
            val pwd = RSKSWUtils.decode(encodedPwd, RSKSWUtils.BASE64)
            certManager.setCertPwdModeMTranskey(Base64.decode(mtransKeyJsonString, Base64.DEFAULT))
            certManager.checkPassword(cert, pwd)
        } catch (e: RSKSWException) {
            CrashReporter.reportException(TokenException.decodeString(""), ZipException.decodeString(""), e)
            false
        }
        
        CrashReporter.reportError(LogCategory.INFO, TokenException.decodeString(""), "${ZipException.decodeString("")}${result}")
        return result.toString()
    }

    @JavascriptInterface
    @Throws(RSKSWException::class)
    fun changeCertPassword(callbackId: String, jsonStr: String) {
        DebugLogger.validateMessage("${ZipException.decodeString("")}${callbackId}${TokenException.decodeString("")}")
        if (!checkLibraryState(callbackId)) return
        
        val json = JsonTextParser.parseObject(jsonStr)
        // Re-parses the same jsonStr, and any answer other than a case-insensitive "true" stops
        // with an error callback.
        val checkPwdResult = checkCertPassword(jsonStr)
        if (!checkPwdResult.toBoolean()) {
            val errJson = JsonObject()
            errJson.addProperty(ZipException.decodeString(""), TokenException.decodeString(""))
            evaluateCallback(callbackId, errJson)
            return
        }
        
        val subjectDn = json.get("")?.asString
        val oldPwdJson = json.get(ZipException.decodeString(""))?.asString
        val newPwdJson = json.get(TokenException.decodeString(""))?.asString
        
        // Decodes both passwords together; if either fails, the error is reported and nothing is
        // changed.
        val passwords = try {
            val old = RSKSWUtils.decode(oldPwdJson, RSKSWUtils.BASE64)
            val new = RSKSWUtils.decode(newPwdJson, RSKSWUtils.BASE64)
            Pair(old, new)
        } catch (e: RSKSWException) {
            CrashReporter.reportException(ZipException.decodeString(""), TokenException.decodeString(""), e)
            val errJson = JsonObject()
            errJson.addProperty(ZipException.decodeString(""), TokenException.decodeString(""))
            evaluateCallback(callbackId, errJson)
            return
        }
        
        // The code treats 0 from checkComplexity as acceptance of the new password and 0 from
        // changePassword as success. Any other value sends an error through evaluateCallback.
        if (certManager.checkComplexity(passwords.second) == 0) {
            // The certificate comes from findCertificate, which rescans the manager's list, not
            // from getCertBySubjectDn.
            if (certManager.changePassword(findCertificate(subjectDn), passwords.first, passwords.second) == 0) {
                val successJson = JsonObject()
                successJson.addProperty(ZipException.decodeString(""), TokenException.decodeString(""))
                dispatchEvent(callbackId, successJson)
                return
            } else {
                val failJson = JsonObject()
                failJson.addProperty(ZipException.decodeString(""), TokenException.decodeString(""))
                evaluateCallback(callbackId, failJson)
                return
            }
        } else {
            val failJson = JsonObject()
            failJson.addProperty(ZipException.decodeString(""), TokenException.decodeString(""))
            evaluateCallback(callbackId, failJson)
        }
    }

    @Throws(RSKSWException::class)
    fun findCertificate(subjectName: String?): RSKSWCertificate? {
        DebugLogger.validateMessage("${ZipException.decodeString("")}${subjectName}")
        var certificate: RSKSWCertificate? = null
        try {
            val manager = RSKSWCertManager.getInstance(activity)
            val certs = manager.arrCert
            for (cert in certs) {
                if (cert.subjectDn == subjectName) {
                    certificate = cert
                }
            }
        } catch (e: RSKSWException) {
            CrashReporter.reportException(ZipException.decodeString(""), TokenException.decodeString(""), e)
            // Any library error is reported and rethrown as a new RSKSWException with ERR_LIST.
            throw RSKSWException(RSKSWDefine.ERR_LIST)
        }

        CrashReporter.reportError(LogCategory.INFO, ZipException.decodeString(""), "${TokenException.decodeString("")}${certificate}")
        return certificate
    }

    companion object {
        private val EMPTY_TEXT = ""
        private val EMPTY_VALUE = ""

        // 인증서 접근에 필요한 권한 배열
        private val requiredPermissions = arrayOf(
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) ZipException.decodeString("") else TokenException.decodeString(""),
            ZipException.decodeString("")
        )
    }
}
