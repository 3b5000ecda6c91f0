/*
 * Callbacks a web client uses to report page start, page finish and load errors.
 */
package lina.channel.ldc.app.core

import android.webkit.WebView

interface PageEventListener {
    fun onPageStarted(webView: WebView?, url: String?)
    fun onPageFinished(webView: WebView?, url: String?)
    fun onError(errorCode : Int?, errorDescription : String)
}
