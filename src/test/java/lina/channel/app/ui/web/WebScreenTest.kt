/*
 * Robolectric tests of the web screen, a WebFragment in MainActivity, covering its web view
 * clients, JavaScript bridges, plugin events, file chooser, error and timeout handling and back
 * key. startWebScreen builds MainActivity, idles so the plugins load, puts a WebFragment in
 * fragment_container, and records the controller so that endWebScreen can end it. tearDown calls
 * endWebScreen after every test and restores WebViewModel.loadTimeoutMillis, which the timeout
 * test lowers. showingDialog and latestDialogMessage let tests read CommonDialog messages despite
 * the exception its sizing throws. The helpers are internal, so other tests in the module can use
 * them.
 */
package lina.channel.app.ui.web

import lina.channel.ldc.app.TestDevice
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.widget.TextView
import com.google.gson.JsonObject
import com.seltavel.vestpin.service.VestPinLibImpl
import lina.channel.ldc.app.AppSettings
import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.CoreInterface
import lina.channel.ldc.app.core.FileChooserChromeClient
import lina.channel.ldc.app.core.WebPermissionCallback
import lina.channel.ldc.app.core.WebPageClient
import lina.channel.ldc.app.manager.ConfigException
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.manager.PluginStateException
import lina.channel.ldc.app.plugin.GpsPlugin
import lina.channel.ldc.app.plugin.PagePlugin
import lina.channel.ldc.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.CommonDialog
import kotlin.concurrent.thread

// MainActivity with the web screen in its container, as the permission screen leaves it, on a device with the
// scanner app.
internal fun startWebScreen(): Pair<MainActivity, WebFragment> {
    TestDevice.prepare()
    // The controller is recorded as soon as the activity exists, so endWebScreen can end it even
    // if a later step of the start fails.
    val controller = Robolectric.buildActivity(MainActivity::class.java).create().also { webScreen = it }
    idle() // MainActivity loads the plugins on the main thread after its onCreate
    val fragment = WebFragment()
    // commitNow creates the fragment's view before start and resume, so the web view exists when
    // the activity becomes visible.
    controller.get().supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
    controller.start().resume().visible()
    idle()
    return controller.get() to fragment
}

// the last web screen started, ended after its test so that its page-load timer can't fire in a later one
private var webScreen: ActivityController<MainActivity>? = null

internal fun endWebScreen() {
    // Null-safe, so it does nothing when a test never started a web screen or it was already
    // ended.
    webScreen?.pause()?.stop()?.destroy()
    webScreen = null
}

/**
 * Runs everything already posted to the main looper; many bridge answers and evaluations only
 * appear after it.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

// CommonDialog.show() shows the dialog, then sizes it through the window service, whose name is a hidden string:
// getSystemService("") is null and WindowSizes' cast throws. The dialog is up by then.
internal fun showingDialog(block: () -> Unit) {
    try {
        block()
    } catch (e: NullPointerException) {
        // Only the NullPointerException raised in WindowSizes.getScreenSize passes; any other one
        // fails the assertion, and other exception types propagate.
        assertTrue(e.stackTrace.any { it.className == "unnamed.WindowSizes" && it.methodName == "getScreenSize" })
    }
}

/**
 * The !! fails when the latest dialog has no txt_message view, for example one not built by
 * CommonDialog.
 */
internal fun latestDialogMessage(): String =
    ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_message)!!.text.toString()

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {

    @After
    fun tearDown() {
        endWebScreen()
        // Restores the 30-second value so a lowered timeout cannot fire in a later test.
        WebViewModel.loadTimeoutMillis = 30_000L
    }

    @Test
    fun webScreenLoadsTheSiteAndRegistersEveryBridge() {
        val (_, fragment) = startWebScreen()
        val webView = fragment.binding.webView
        val shadow = shadowOf(webView)

        // the start page (its address is a hidden string)
        assertEquals(PluginStateException.decode(""), shadow.lastLoadedUrl)
        assertTrue(shadow.webViewClient is WebPageClient)
        assertTrue(shadow.webChromeClient is FileChooserChromeClient)
        // every bridge shares the hidden name: the last one registered under it stays
        assertTrue(shadow.getJavascriptInterface("") is VestPinLibImpl)

        // each plugin answers the page of this web view
        assertNotNull(PluginManager.getPlugin(PagePlugin::class.java.name))
        assertNotNull(PluginManager.getPlugin(GpsPlugin::class.java.name))
        // mapNotNull drops classes with no registered plugin, so i counts registered plugins only;
        // plugin 0 must make the page evaluate answer0 with the JSON as its argument.
        AppSettings.getPluginClasses().keys.mapNotNull { PluginManager.getPlugin(it) }.forEachIndexed { i, plugin ->
            plugin.dispatchEvent("answer$i", JsonObject().apply { addProperty("", "ok") })
            // The evaluation reaches the web view only once the main looper runs.
            idle()
            assertEquals("javascript:answer$i({\"\":\"ok\"})", shadow.lastEvaluatedJavascript)
        }

        // a page that finishes loading gets the page-finished event
        shadow.performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("https://m.example.org/next")
        idle()
        assertEquals(unnamed.ReceiverAction.ACTION_A.key, shadow.lastEvaluatedJavascript)
    }

    @Test
    fun coreBridgeOpensTheBrowserAndKeepsGlobalData() {
        val (activity, fragment) = startWebScreen()
        // coreInterface is private, so it is read by reflection.
        val core = WebFragment::class.java.getDeclaredField("coreInterface")
            .apply { isAccessible = true }.get(fragment) as CoreInterface

        core.openBrowser("opened", "https://m.example.org/notice")
        idle()
        assertEquals(Uri.parse("https://m.example.org/notice"), shadowOf(activity).nextStartedActivity.data)
        // Opening the browser starts a view intent for the address and also calls the page's
        // callback with a JSON object.
        assertEquals("javascript:opened({\"\":\"\"})", shadowOf(fragment.binding.webView).lastEvaluatedJavascript)

        // key and value come from the same hidden field
        core.setGlobalData("{\"\":\"member\"}")
        assertEquals("member", core.getGlobalData("member"))
        // After removeGlobalData(null), the value stored just before can no longer be read.
        core.removeGlobalData(null)
        assertEquals(null, core.getGlobalData("member"))

        // the page's storage calls come on the bridge's thread: a value stored is read back at once (key and value share
        // the hidden field)
        var stored: String? = null
        // Both calls run on a separate thread, like the bridge's; join makes stored visible to the
        // test thread.
        thread { core.setStorageData("{\"\":\"kept\"}"); stored = core.getStorageData("kept") }.join()
        assertEquals("kept", stored)
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val (activity, fragment) = startWebScreen()
        val webView = fragment.binding.webView
        val client = shadowOf(webView).webChromeClient as FileChooserChromeClient
        var picked: Array<Uri>? = null
        // A minimal open-one-image request; createIntent is what a chooser would normally wrap.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // the storage permissions' names are hidden strings, which a permission request refuses:
        // the job goes on from the permission result
        runCatching { client.onShowFileChooser(webView, { picked = it }, params) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The permission is granted first, so this request's result is a grant, and
        // WebPermissionCallback hands that on to the client.
        activity.requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), WebPermissionCallback(client))
        idle()

        // The client wraps its pick intent in a chooser and starts it for a result.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val file = Uri.parse("content://media/external/images/media/7")
        // Delivering the picked content URI to the activity must reach the page's callback as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        idle()
        assertArrayEquals(arrayOf(file), picked)

        // the chooser offered the camera (its action, hidden, is one this app's activities take) with a photo file:
        // a camera that answers with an empty intent hands on the photo it wrote
        runCatching { client.onShowFileChooser(webView, { picked = it }, params) }
        // Called on the client directly, without the activity, with an empty result intent.
        client.onActivityResult(Activity.RESULT_OK, Intent())
        assertEquals("file", picked?.single()?.scheme)
    }

    @Test
    fun pageErrorLoadsTheErrorPageAndTimeoutShowsTheError() {
        val (_, fragment) = startWebScreen()
        val webView = fragment.binding.webView
        val client = shadowOf(webView).webViewClient
        webView.loadUrl("https://m.example.org/")

        showingDialog {
            // Error code -2 with a name-resolution description is the case checked here; the
            // request argument is null.
            client.onReceivedError(webView, null, object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
            })
        }
        // The error loads the error page in the same web view and shows the network failure
        // message.
        assertEquals(ConfigException.decodeString(""), shadowOf(webView).lastLoadedUrl)
        assertEquals(fragment.getString(R.string.alert_network_temp_failure), latestDialogMessage())
        // Shows that latestDialogMessage reads any CommonDialog, not just the error one.
        showingDialog { CommonDialog(fragment.requireActivity()).setTitle("Notice").setMessage("Saved").show() }
        assertEquals("Saved", latestDialogMessage())

        // With a 50 ms timeout, a page that starts and never finishes trips the timer.
        WebViewModel.loadTimeoutMillis = 50L
        client.onPageStarted(webView, "https://m.example.org/slow", null)
        // The wait is real time, not looper time; the timer fires on its own clock, and idle then
        // runs what it posted to the main thread.
        Thread.sleep(300)
        showingDialog { idle() }
        // A timeout both shows the error background and raises a dialog.
        assertEquals(View.VISIBLE, fragment.binding.bgError.visibility)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backKeyGoesToHistoryThenHintsTheExit() {
        val (activity, fragment) = startWebScreen()
        val shadow = shadowOf(fragment.binding.webView)
        // With history available, back must go back in the web view rather than reach the exit
        // handling.
        shadow.setCanGoBack(true)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)

        // more than two seconds after the start a first back only hints (a second one would end the process)
        MainActivity::class.java.getDeclaredField("startTimeMillis")
            .apply { isAccessible = true }.setLong(activity, System.currentTimeMillis() - 3_000)
        shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // goBackInvocations stays at 1 because, with no history, back now only shows the exit hint
        // toast.
        assertEquals(1, shadow.goBackInvocations)
        assertEquals(activity.getString(R.string.toast_msg_app_finish_hint), ShadowToast.getTextOfLatestToast())
    }
}
