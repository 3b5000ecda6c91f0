/*
 * Watches pages shown inside a WebViewDialog. Load errors, HTTP failures and page start and finish
 * are only logged through DebugLogger. Every link goes through shouldOverrideUrlLoading. Links
 * with one of three decoded prefixes stay in the web view. All other links are parsed as intent
 * URIs and are either launched in their installed app or sent, with an action from a decoded
 * constant, to a decoded address followed by the package name.
 */
package lina.channel.app.ui.web

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.PluginLoadException
import unnamed.CommonDialog
import unnamed.DebugLogger

class DialogWebViewClient(
    private val dialog: WebViewDialog
) : WebViewClient() {

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // When error is null, both the code and the description appear in the message as the text
        // null.
        val logMessage = CommonDialog.decodeString("") +
                error?.errorCode +
                PluginLoadException.decode("") +
                error?.description

        DebugLogger.validateString(logMessage)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        val status = CommonDialog.decodeString("") + errorResponse?.statusCode

        DebugLogger.validateString(status)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

        val logMessage = CommonDialog.decodeString("") + "$url"
        DebugLogger.validateMessage(logMessage)
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {

        DebugLogger.validateMessage(
            PluginLoadException.decode("") + "$url"
        )
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {

        return super.shouldOverrideKeyEvent(view, event)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        DebugLogger.validateMessage(CommonDialog.decodeString("") + "$url")
        // deep link logic
        if (!url.startsWith(PluginLoadException.decode("")) &&
            !url.startsWith(CommonDialog.decodeString("")) &&
            !url.startsWith(PluginLoadException.decode(""))
        ) {
            // Any parse or launch failure, such as a malformed intent URI or no activity able to
            // handle it, is reported instead of thrown, and the link is still consumed.
            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                // Adding BROWSABLE and clearing component and selector means only activities that
                // accept browsable links can resolve the intent, never an explicitly named class.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                // An app counts as installed when it has a launch intent; when the intent names no
                // package, the text null is looked up, which leads to the else branch.
                if (dialog.requireContext().packageManager.getLaunchIntentForPackage(
                        "${intent.`package`}")
                    != null) {

                    dialog.requireContext().startActivity(intent)
                } else {
                    val storeIntent = Intent(CommonDialog.decodeString(""))
                    storeIntent.data = Uri.parse(PluginLoadException.decode("") + "${intent.`package`}")
                    dialog.requireContext().startActivity(storeIntent)
                }
            } catch (e: Exception) {
                CrashReporter.instance!!.reportException(
                    CommonDialog.decodeString(""),
                    PluginLoadException.decode(""),
                    e
                )
            }
        } else {
            view.loadUrl(url)
        }

        // Returning true for every URL means the web view never navigates on its own, and allowed
        // URLs are loaded explicitly through view.loadUrl above.
        return true
    }
}
