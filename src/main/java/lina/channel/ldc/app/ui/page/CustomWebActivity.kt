/*
 * Reads the request JSON from the intent, logs it, and loads its URL field into a web view with
 * JavaScript and DOM storage enabled. ResultBridge is registered as a JavaScript interface before
 * the page loads; it sets the result and closes the screen.
 */
package lina.channel.ldc.app.ui.page

import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import lina.channel.ldc.app.R
import lina.channel.ldc.app.databinding.ActivityCustomWebBinding
import lina.channel.ldc.app.manager.TokenException
import unnamed.DebugLogger
import unnamed.JsonTextParser

/**
 * The phone-certification page that PagePlugin.callPhoneCertification opens: it loads the page named in the
 * request JSON (extra of PagePlugin's key) and hands the page's result JSON back to PagePlugin under the same
 * key with RESULT_OK. Leaving it with back returns RESULT_CANCELED.
 */
class CustomWebActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCustomWebBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_custom_web)

        // A missing extra is parsed as an empty object, so the URL lookup finds nothing and an
        // empty URL is loaded.
        val request = JsonTextParser.parseObject(intent.getStringExtra(TokenException.decodeString("")) ?: "{}")
        DebugLogger.validateMessage(TokenException.decodeString("") + request)

        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps link navigation inside this web view instead of handing
            // it to another app.
            webViewClient = WebViewClient()
            addJavascriptInterface(ResultBridge(), TokenException.decodeString(""))
            loadUrl(request.get(TokenException.decodeString(""))?.asString.orEmpty())
        }
    }

    // The page calls this with its result when the certification ends.
    inner class ResultBridge {
        @JavascriptInterface
        fun onResult(json: String) = runOnUiThread {
            setResult(RESULT_OK, Intent().putExtra(TokenException.decodeString(""), json))
            finish()
        }
    }
}
