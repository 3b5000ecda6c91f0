/*
 * Opens every link tapped in a WebView outside it. If the URL's extension matches one decoded
 * value and the device runs API 31 or later, it starts a view intent with a decoded action and
 * MIME type from the owner's fragment context. Otherwise it launches the URL in a Custom Tab. Both
 * paths log the URL and return true, so the WebView itself never loads the link.
 */
package lina.channel.ldc.app.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent

import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.CrashReporter

import unnamed.LoadingDialog
import unnamed.ToastHelper

class ViewerWebClient(private val owner: FileChooserChromeClient) : WebViewClient() {
    override fun shouldOverrideUrlLoading(webView: WebView, webRequest: WebResourceRequest): Boolean {
        val urlStr = webRequest.url.toString()
        val extension = MimeTypeMap.getFileExtensionFromUrl(urlStr)

        // 특정 확장자이고 API 31 이상이면 뷰어 앱으로 열고, 그 외에는 CustomTab으로 연다
        if (extension == LoadingDialog.decode("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // requireContext throws if the fragment is detached, so the owner's fragment must
                // still be attached when a link is tapped.
                val context = FileChooserChromeClient.getFragment(owner).requireContext()
                val viewerIntent = Intent(ToastHelper.decode(""))
                viewerIntent.setDataAndType(Uri.parse(urlStr), LoadingDialog.decode(""))
                context.startActivity(viewerIntent)
            } catch (e: ActivityNotFoundException) {
                CrashReporter.reportException(ToastHelper.decode(""), LoadingDialog.decode(""), e)
                LinaApplication.getInstance().toastHelper.showToast(R.string.toast_msg_not_installed_viewer)
            }
            // This sits outside the try, so the URL is logged even when no viewer app was found.
            CrashReporter.logInfo(ToastHelper.decode(""), LoadingDialog.decode("") + urlStr)
            return true
        }
        val builderCustomTabs = CustomTabsIntent.Builder()
        val customTabsIntent = builderCustomTabs.build()
        customTabsIntent.launchUrl(FileChooserChromeClient.getFragment(owner).requireContext(), Uri.parse(urlStr))
        CrashReporter.logInfo(ToastHelper.decode(""), LoadingDialog.decode("") + urlStr)
        return true
    }
}
