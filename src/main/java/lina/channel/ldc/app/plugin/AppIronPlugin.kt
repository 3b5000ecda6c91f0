/*
 * Exposes an authentication bridge to web page script. startAppShield hands the application-wide
 * AppIronAuthenticator a PluginCallback bound to the caller's callback id, and the result comes
 * back later through that callback. getAppShieldSid and getAppShieldToken read the session id and
 * token from the same authenticator and return them at once. The lifecycle hooks only write debug
 * text.
 */
package lina.channel.ldc.app.plugin

import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.manager.ZipException
import unnamed.AppIronAuthenticator
import unnamed.CommonDialog
import unnamed.DebugLogger

/**
 * App Iron 플러그인
 * **/
class AppIronPlugin : PluginInterface {
    companion object {
        // 플러그인 명칭
        private val TAG = ""

        // 마지막으로 콜한 콜백 id
        private var lastCallbackId = ""
    }

    // shield manager
    private val shieldManager: AppIronAuthenticator

    /**
     * constructor
     * **/
    constructor(activity: AbstractActivity, webView: WebView) : super(activity, webView) {
        // The authenticator is read from the application singleton rather than created here, so
        // this plugin uses whatever state the application-wide manager holds.
        shieldManager = LinaApplication.getInstance().ironManager
    }

    /**
     * 플러그인 생성 시 호출됨
     * **/
    override fun onPluginCreate(activity: AbstractActivity) {}

    /**
     * 플러그인 액티비티 추가시
     * **/
    override fun onPluginAdd() {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
    }

    /**
     * 플러그인 제거
     * **/
    override fun onPluginDestroy() {
        DebugLogger.checkDebugText(ZipException.decodeString(""))
    }

    /**
     * 뒤로가기
     * **/
    override fun onPluginBackPressed(): Boolean {
        DebugLogger.checkDebugText(ZipException.decodeString(""))
        return false
    }

    /**
     * 플러그인 결과 전달
     * **/
    override fun onPluginActivityResult(resultCode: Int, data: Intent?) {
        DebugLogger.checkDebugText(ZipException.decodeString(""))
    }

    /**
     * 보안 체크
     * **/
    @JavascriptInterface
    fun startAppShield(callbackId: String) {
        DebugLogger.validateMessage(CommonDialog.decodeString("") + callbackId)
        // Returns at once; the result reaches script later through the PluginCallback, which
        // carries this plugin and the callback id.
        shieldManager.requestAuthentication(PluginCallback(this, callbackId))
    }

    /**
     * 보안 SID 전달
     * **/
    @JavascriptInterface
    fun getAppShieldSid(): String {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        // Returns synchronously to script with no check that startAppShield was called first, and
        // the same holds for the token getter below.
        return shieldManager.readSessionId()
    }

    /**
     * 보안 토큰 전달
     * **/
    @JavascriptInterface
    fun getAppShieldToken(): String {
        DebugLogger.checkDebugText(CommonDialog.decodeString(""))
        return shieldManager.readToken()
    }
}
