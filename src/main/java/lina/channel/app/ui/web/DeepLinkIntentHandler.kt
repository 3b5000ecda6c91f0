/*
 * Turns an incoming intent into web view actions: its data URI is either sent to the page as JSON
 * or has its scheme swapped and is loaded. A separate event extra is parsed and passed to
 * requestMessage. Each path logs through CrashReporter.
 */
package lina.channel.app.ui.web

import android.content.Intent
import lina.channel.ldc.app.BuildConfig
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.TokenException
import unnamed.CommonDialog
import unnamed.UriJsonConverter
import unnamed.JsonTextParser

internal class DeepLinkIntentHandler(private val fragment: WebFragment) : (Intent?) -> Unit {

    override fun invoke(intent: Intent?) {

        handleIntent(intent)
    }

    fun handleIntent(intent: Intent?) {
        // A null intent is ignored, so calling this without an intent does nothing.
        if (intent == null) {
            return
        }

        /**
         * Handle the deep link: either pass it to the page as JSON
         * or load it in the web view with its scheme replaced, when it is on the app's site.
         */
        intent.data?.let { linaUri ->
            val linaHost = linaUri.host
            val linaScheme = linaUri.scheme

            // Both scheme and host must match; a matching scheme with any other host falls to the
            // next branch.
            if (linaScheme == TokenException.decodeString("")
                && linaHost == CommonDialog.decodeString("")
            ) {

                fragment.binding.webView.evaluateKeyValue(
                    TokenException.decodeString(""),
                    UriJsonConverter.toJson(linaUri).toString()
                )
            } else if (linaScheme == TokenException.decodeString("")) {
                var url = linaUri.toString()
                // Only the first occurrence of the scheme is replaced, and the match is
                // case-sensitive because ignoreCase is false.
                url = url.replaceFirst(linaScheme, TokenException.decodeString(""), false)
                // Swapped addresses outside MOBILE_WEB_URL are dropped without loading, but they
                // are still logged below.
                if (url.startsWith(BuildConfig.MOBILE_WEB_URL)) fragment.webView.loadUrl(url)
            }

            // CrashReporter.instance is asserted non-null, so it must be set up before any intent
            // arrives.
            CrashReporter.instance!!.logInfo(CommonDialog.decodeString(""), TokenException.decodeString("") + "$linaUri")
        }

        // The data URI and this extra are handled independently, so one intent can trigger both.
        intent.getStringExtra(CommonDialog.decodeString(""))?.let { eventObject ->
            // Parse event object
            val event = JsonTextParser.parseObject(eventObject).get(CommonDialog.decodeString("")).asString

            fragment.requestMessage(event)

            CrashReporter.instance!!.logInfo(CommonDialog.decodeString(""), TokenException.decodeString("") + "$eventObject")
        }
    }
}
