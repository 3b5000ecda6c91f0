/*
 * Shows a URL in a WebView that is created in code inside a DialogFragment. newInstance stores the
 * URL in the arguments, and onCreateView reads it back, enables JavaScript, attaches the
 * dialog-aware clients and starts the load. Dismissing the dialog also finishes the host activity.
 */
package lina.channel.app.ui.web

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

// A pop-up web page in a dialog; the page closes it with window.close(), which also closes its host screen.
class WebViewDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            webViewClient = DialogWebViewClient(this@WebViewDialog)
            webChromeClient = DialogChromeClient(this@WebViewDialog)
            // A missing URL argument turns into an empty string here. requireArguments still
            // throws if no arguments were set at all, so create instances through newInstance.
            loadUrl(requireArguments().getString(ARG_URL).orEmpty())
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Skipped during a configuration change, while the activity is being recreated, so
        // rotating the screen does not close it.
        activity?.takeUnless { it.isChangingConfigurations }?.finish()
    }

    companion object {
        const val ARG_URL = "url"

        fun newInstance(url: String) = WebViewDialog().apply { arguments = bundleOf(ARG_URL to url) }
    }
}
