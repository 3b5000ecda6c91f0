/*
 * Chooses what the fragment's web view loads from a navigation intent. With no data it loads a
 * fixed decoded address. When the scheme matches, it loads the data URI with that scheme swapped,
 * and for a particular scheme and host it loads another fixed address. Each branch logs through
 * CrashReporter and returns, so at most one load happens per intent.
 */
package lina.channel.app.ui.web

import android.content.Intent
import lina.channel.ldc.app.BuildConfig
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.PluginStateException
import unnamed.DebugLogger
import unnamed.LoadingDialog

internal class NavigationIntentHandler(private val fragment: WebFragment) : (Intent?) -> Unit {

    override fun invoke(intent: Intent?) {

        handleIntent(intent)
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) return

        if (intent.data == null) {
            fragment.webView.loadUrl(PluginStateException.decode(""))

            CrashReporter.instance!!.logInfo(
                LoadingDialog.decodeString(""),
                PluginStateException.decode(
                    ""
                ) + "$intent" + LoadingDialog.decodeString("")
            )
            return
        }

        // This assertion holds because the null case returned above.
        val data = intent.data!!
        DebugLogger.validateMessage(PluginStateException.decode("") + "$data")

        val host = data.host
        val scheme = data.scheme

        // Replace the scheme and load the resulting address in the web view when it is on the app's site
        if (scheme == LoadingDialog.decodeString("")) {
            var url = data.toString()
            // Only the first case-sensitive occurrence of the scheme is replaced; the rest of the
            // address is kept as is.
            url = url.replaceFirst(scheme, LoadingDialog.decodeString(""), false)
            // Swapped addresses outside MOBILE_WEB_URL are not loaded, though the attempt is still
            // logged.
            if (url.startsWith(BuildConfig.MOBILE_WEB_URL)) fragment.webView.loadUrl(url)

            CrashReporter.instance!!.logInfo(
                PluginStateException.decode(""),
                LoadingDialog.decodeString("") + "$scheme" + PluginStateException.decode("") + "$url"
            )
            return
        }

        // This check comes after the scheme branch, which returns, so an intent matching both
        // conditions is handled only there.
        if (scheme == LoadingDialog.decodeString("") && host == PluginStateException.decode("")) {
            fragment.webView.loadUrl(LoadingDialog.decodeString(""))
            CrashReporter.instance!!.logInfo(
                PluginStateException.decode(""),
                LoadingDialog.decodeString("") + "$scheme" + PluginStateException.decode("")
            )
            // Intents matching neither branch get only the debug log written near the top.
            return
        }
    }
}
