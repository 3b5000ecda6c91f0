/*
 * Forwards each broadcast to the page as a key and a value. The action is the key, and the string
 * extra under that same name is the value. Intents without an action are dropped.
 */
package lina.channel.app.ui.web

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import lina.channel.ldc.app.core.LinaWebView

// Hands the web screen's broadcasts (page finished, pause, resume...) to the page.
internal class WebBroadcastReceiver(private val webView: LinaWebView) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        webView.evaluateKeyValue(action, intent.getStringExtra(action))
    }
}
