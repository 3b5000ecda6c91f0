/*
 * A WebView subclass that configures its settings once in the constructor and hands downloads to
 * another app. It also provides a helper that injects a key and an optional value into the page as
 * a JavaScript string. Both shorter constructors delegate to the three-argument one, so the setup
 * runs however the view is created, whether from code or from XML.
 */
package lina.channel.ldc.app.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView

import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.SessionException

import unnamed.DebugLogger
import unnamed.LoadingDialog

class LinaWebView : WebView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
        super(context, attrs, defStyle) {
        settings.run {
            DebugLogger.checkDebugText(SessionException.decodeString(""))

            // Appends a suffix to the existing user agent instead of replacing it, so the
            // platform's default string is kept.
            userAgentString += LoadingDialog.decodeString("")
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // Together with the previous line, this lets scripts open new windows, which the
            // WebView routes to a chrome client's onCreateWindow.
            setSupportMultipleWindows(true)
            // 캐시가 있으면 캐시 사용, 없으면 네트워크에서 로드
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }

        // Only url and mimetype are used. The intent asks another app to view the file; when none
        // can, the failure is reported and a toast tells the user no viewer is installed.
        setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val fileUri = Uri.parse(url)
                val intent = Intent(LoadingDialog.decodeString("")).apply {
                    setDataAndType(fileUri, mimetype)
                }
                context.startActivity(intent)
            } catch (ane: ActivityNotFoundException) {
                CrashReporter.reportException(SessionException.decodeString(""), LoadingDialog.decodeString(""), ane)
                LinaApplication.instance.toastHelper.showToast(R.string.toast_msg_not_installed_viewer)
            }
        }
    }

    fun evaluateKeyValue(key: String, value: String?) {
        DebugLogger.d("${SessionException.decodeString("")}$key${LoadingDialog.decodeString("")}$value")
        // Collects the script text. A null or empty value writes only the key part; otherwise a
        // second part carrying the value is appended.
        val sb = StringBuffer()

        if (value.isNullOrEmpty()) {
            sb.append("${SessionException.decodeString("")}${key}${LoadingDialog.decodeString("")}")
        } else {
            // The value goes through a replace before being embedded in the script text.
            val newValue = value.replace(SessionException.decodeString(""), LoadingDialog.decodeString(""))
            sb.append("${SessionException.decodeString("")}${key}${LoadingDialog.decodeString("")}")
            sb.append("${SessionException.decodeString("")}${newValue}${LoadingDialog.decodeString("")}")
        }

        // The result callback is null, so any value the script returns is discarded.
        evaluateJavascript(sb.toString(), null)
    }

}
