/*
 * Reports WebView page events and errors to CrashReporter and forwards them to an optional
 * PageEventListener. It also decides which navigations stay inside the WebView. URLs that start
 * with one of three decoded prefixes get the default handling. Any other URL is parsed as an
 * intent URI and started from the activity. If no app handles it, a fallback intent is built from
 * the parsed package. Each navigation that is taken over returns true, so the WebView does not
 * load it.
 */
package lina.channel.ldc.app.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import java.net.URISyntaxException

import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.WriteException

import unnamed.AppIronAuthenticator
import unnamed.DebugLogger

class WebPageClient(val activity: FragmentActivity, private val listener: PageEventListener?) : WebViewClient() {
    override fun onReceivedError(webView: WebView?, webRequest: WebResourceRequest?, webError: WebResourceError?) {
        CrashReporter.reportError(LogCategory.WEB, WriteException.decode(""), AppIronAuthenticator.decode("") + webError?.errorCode + WriteException.decode("") + webError?.description)
        // Calling toString on a nullable description yields the text "null" for a missing error,
        // so onError always receives a non-null string.
        listener?.onError(webError?.errorCode, webError?.description.toString()) }
    /**
     * HTTP status errors are only reported with their status code and are not forwarded to the
     * listener.
     */
    override fun onReceivedHttpError(webView: WebView?, webRequest: WebResourceRequest?, webResponse: WebResourceResponse?) { CrashReporter.reportError(LogCategory.WEB, AppIronAuthenticator.decode(""), WriteException.decode("") + webResponse?.statusCode) }
    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(webView, url, favicon)
        CrashReporter.logInfo(WriteException.decode(""), AppIronAuthenticator.decode("") + url)
        listener?.onPageStarted(webView, url) }
    override fun onPageFinished(webView: WebView?, url: String?) {
        super.onPageFinished(webView, url)
        CrashReporter.logInfo(WriteException.decode(""), AppIronAuthenticator.decode("") + url)
        listener?.onPageFinished(webView, url) }

    override fun shouldOverrideKeyEvent(webView: WebView?, event: KeyEvent?): Boolean {
        DebugLogger
            .checkDebugText(AppIronAuthenticator.decode(""))
        return super.shouldOverrideKeyEvent(webView, event) }

    override fun shouldOverrideUrlLoading(webView: WebView, webRequest: WebResourceRequest): Boolean {
        val requestedUrl = webRequest.url.toString()
        DebugLogger.validateString(AppIronAuthenticator.decode("") + requestedUrl)
        if (requestedUrl.startsWith(WriteException.decode("")) ||
            requestedUrl.startsWith(AppIronAuthenticator.decode("")) ||
            requestedUrl.startsWith(WriteException.decode(""))) {
            // The base class returns false here, so the WebView loads these URLs itself.
            return super.shouldOverrideUrlLoading(webView, webRequest) }

        // 위 접두사에 해당하지 않는 URL은 인텐트로 변환해 외부 앱에서 연다
        val intent = try {
            Intent.parseUri(requestedUrl, Intent.URI_INTENT_SCHEME) }
        catch (e: URISyntaxException) {
            // An unparseable URL is dropped: returning true cancels the load and nothing else is
            // shown.
            return true }
        // Adding BROWSABLE and clearing the component and selector limit the intent to activities
        // that accept browsable implicit intents, so the URI cannot name a specific component.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        try {
            activity.startActivity(intent) }
        catch (e: ActivityNotFoundException) {
            CrashReporter.reportException(AppIronAuthenticator.decode(""), WriteException.decode(""), e)
            val fallbackIntent = Intent(AppIronAuthenticator.decode(""))
            // The fallback URI is a decoded prefix followed by the package named in the parsed
            // intent.
            fallbackIntent.data = Uri.parse(WriteException.decode("") + intent.`package`)
            // with no store app either, the link is dropped
            try {
                activity.startActivity(fallbackIntent) }
            catch (ignored: ActivityNotFoundException) { } }
        return true }
}
