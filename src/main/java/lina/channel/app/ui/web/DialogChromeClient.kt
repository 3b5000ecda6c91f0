/*
 * Closes the owning WebViewDialog when the page inside it asks to close its window, logging first.
 */
package lina.channel.app.ui.web

import android.webkit.WebChromeClient
import android.webkit.WebView
import lina.channel.ldc.app.manager.WriteException
import unnamed.DebugLogger

class DialogChromeClient internal constructor(
    private val dialog: WebViewDialog
) : WebChromeClient() {

    override fun onCloseWindow(window: WebView?) {

        DebugLogger.validateMessage(WriteException.decodeString(""))
        // The dialog is dismissed before the base class handles the close.
        dialog.dismiss()

        super.onCloseWindow(window)
    }
}
