/*
 * Starts MainActivity on the prepared device, attaches the plugins to a new WebView added to it,
 * and calls FidoPlugin directly, as page script would. The inquireFido answer is read as the last
 * evaluated JavaScript after the main looper is drained. registerFido must throw before any
 * request goes out.
 */
package lina.channel.ldc.app.plugin

import lina.channel.ldc.app.TestDevice
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FidoPlugin as the page reaches it, with its hidden ("") keys, codes and site/service codes. */
@RunWith(RobolectricTestRunner::class)
class FidoPluginTest {

    @Test
    fun thePageGetsTheStatusThroughTheErrorBranchAndTheEmptyCodesStopTheRequests() {
        TestDevice.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // A bare WebView added to the content gives the plugins a page to answer into, and a 1x1
        // size is enough.
        val webView = WebView(activity)
        activity.addContentView(webView, ViewGroup.LayoutParams(1, 1))
        // attachPlugins binds the plugins to this WebView, so the FidoPlugin fetched next answers
        // into it.
        PluginManager.instance.attachPlugins(activity, webView)
        val plugin = PluginManager.getPlugin(FidoPlugin::class.java.name) as FidoPlugin

        plugin.inquireFido("cb")
        shadowOf(Looper.getMainLooper()).idle()
        // the manager answers "0000", which is not the hidden success code "": the page gets the mapped code ""
        assertEquals("javascript:cb({\"\":\"\"})", shadowOf(webView).lastEvaluatedJavascript)

        // the transaction id is drawn from a hidden (empty) character set: the request never reaches the manager
        assertThrows(IllegalArgumentException::class.java) { plugin.registerFido("cb", "{\"\":\"116\"}") }
    }
}
