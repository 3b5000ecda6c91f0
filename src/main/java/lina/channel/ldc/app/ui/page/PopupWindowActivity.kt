/*
 * Shows a WebViewDialog for the URL extra, or an empty URL when the extra is missing, tagged with
 * the dialog's class name.
 */
package lina.channel.ldc.app.ui.page

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import lina.channel.app.ui.web.WebViewDialog
import lina.channel.ldc.app.manager.TokenException

/**
 * The page's pop-up web view (PagePlugin.openPopupWebView): a WebViewDialog on the URL of PagePlugin's extra,
 * over a transparent screen that closes with the dialog.
 */
class PopupWindowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the FragmentManager restores the dialog itself, so showing it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            WebViewDialog.newInstance(intent.getStringExtra(TokenException.decodeString("")).orEmpty())
                .show(supportFragmentManager, WebViewDialog::class.java.name)
        }
    }
}
