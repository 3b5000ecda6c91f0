/*
 * Posting moves the call onto the view's thread; json is inserted unescaped, so it must already be
 * a valid script expression.
 */
package unnamed

import android.webkit.WebView

object WebViewBridge {
    // Calls the page's function `functionName` with the JSON as its argument, on the UI thread.
    @JvmStatic
    fun callJsFunction(webView: WebView, functionName: String, json: String) {
        webView.post { webView.evaluateJavascript("javascript:$functionName($json)", null) }
    }
}
