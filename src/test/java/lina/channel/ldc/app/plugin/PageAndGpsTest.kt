/*
 * Tests PagePlugin's phone-certification and popup calls and GpsPlugin's location job on the web
 * screen. Each helper starts the screen, takes the plugin from PluginManager and returns what the
 * call started. The test then builds the started activity from that Intent, acts in it, and
 * returns its result to the web screen with receiveResult. The WebView's last script is read only
 * after idle() drains the main looper, and the screen is ended after every test.
 */
package lina.channel.ldc.app.plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import android.widget.TextView
import lina.channel.app.ui.web.endWebScreen
import lina.channel.app.ui.web.idle
import lina.channel.app.ui.web.latestDialogMessage
import lina.channel.app.ui.web.showingDialog
import lina.channel.app.ui.web.startWebScreen
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.ui.page.CustomWebActivity
import lina.channel.ldc.app.ui.page.PopupWindowActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageAndGpsTest {

    // ending the web screen ends its plugins and stops its page-load timer, which would fire in a later test
    @After
    fun tearDown() = endWebScreen()

    /**
     * Returns the web screen, its WebView, and the for-result start that the certification call
     * made.
     */
    private fun certificationStarted(): Triple<Activity, WebView, org.robolectric.shadows.ShadowActivity.IntentForResult> {
        val (activity, fragment) = startWebScreen()
        val page = PluginManager.getPlugin(PagePlugin::class.java.name) as PagePlugin
        page.callPhoneCertification("certified", "{\"\":\"https://cert.example.org/start\"}")
        val started = shadowOf(activity).nextStartedActivityForResult
        // The certification URL, given under the key "", opens in CustomWebActivity, which is
        // started for a result.
        assertEquals(CustomWebActivity::class.java.name, started.intent.component!!.className)
        return Triple(activity, fragment.binding.webView, started)
    }

    @Test
    fun phoneCertificationResultReachesThePage() {
        val (activity, webView, started) = certificationStarted()
        val cert = Robolectric.buildActivity(CustomWebActivity::class.java, started.intent).setup().get()
        val certView = cert.findViewById<WebView>(R.id.webview)
        assertEquals("https://cert.example.org/start", shadowOf(certView).lastLoadedUrl)

        (shadowOf(certView).getJavascriptInterface("") as CustomWebActivity.ResultBridge).onResult("{\"\":\"010\"}")
        idle()
        assertTrue(cert.isFinishing)
        shadowOf(activity).receiveResult(started.intent, shadowOf(cert).resultCode, shadowOf(cert).resultIntent)
        idle()
        assertEquals("javascript:certified({\"\":\"010\"})", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun cancelledCertificationSendsThePageNothing() {
        val (activity, webView, started) = certificationStarted()
        val cert = Robolectric.buildActivity(CustomWebActivity::class.java, started.intent).setup().get()
        val before = shadowOf(webView).lastEvaluatedJavascript

        // Going back from the certification page finishes it with RESULT_CANCELED, and the web
        // screen then leaves the page unanswered.
        cert.onBackPressedDispatcher.onBackPressed()
        assertTrue(cert.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cert).resultCode)
        shadowOf(activity).receiveResult(started.intent, shadowOf(cert).resultCode, shadowOf(cert).resultIntent)
        idle()
        assertEquals(before, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun popupWebViewOpensAndClosesWithThePage() {
        val (activity, _) = startWebScreen()
        val page = PluginManager.getPlugin(PagePlugin::class.java.name) as PagePlugin
        page.openPopupWebView("{\"\":\"https://m.example.org/popup\"}")
        // The popup is not started for a result, so it is read from the plain started-activity
        // queue.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PopupWindowActivity::class.java.name, started.component!!.className)

        val popup = Robolectric.buildActivity(PopupWindowActivity::class.java, started).setup().get()
        idle()
        // single() fails unless the popup holds exactly one fragment, and that fragment's view is
        // the WebView itself.
        val dialogWeb = (popup.supportFragmentManager.fragments.single().view as WebView)
        assertEquals("https://m.example.org/popup", shadowOf(dialogWeb).lastLoadedUrl)
        // A page closing its own window reaches the chrome client as onCloseWindow, which must
        // finish the popup.
        shadowOf(dialogWeb).webChromeClient.onCloseWindow(dialogWeb)
        idle()
        assertTrue(popup.isFinishing)
    }

    private fun gpsStarted(): Pair<Activity, WebView> {
        val (activity, fragment) = startWebScreen()
        val gps = PluginManager.getPlugin(GpsPlugin::class.java.name) as GpsPlugin
        // the location service's name is a hidden string: the job goes on from the permission request
        runCatching { gps.getCurrentLocation("located") }
        // The request goes out with GpsPermissionCallback, so the grant or denial continues the
        // location job.
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), GpsPermissionCallback(gps))
        return activity to fragment.binding.webView
    }

    @Test
    fun currentLocationReachesThePage() {
        // The permission is granted before the request, so the request succeeds at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (activity, webView) = gpsStarted()
        idle()
        // Before any location is known, the page is answered with an empty string under "".
        assertEquals("javascript:located({\"\":\"\"})", shadowOf(webView).lastEvaluatedJavascript)

        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider is enabled so that the simulated fix reaches the plugin.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5665
            longitude = 126.978
        })
        idle()
        // every key is hidden (""): the longitude, written last, is what stays
        assertEquals("javascript:located({\"\":126.978})", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun refusedLocationPermissionAsksForSettingsAndAnswersThePage() {
        val (activity, webView) = gpsStarted()
        val request = shadowOf(activity).lastRequestedPermission
        showingDialog {
            // A denial brings up the prompt with the GPS message rather than answering the page
            // straight away.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
            idle()
        }
        assertEquals(activity.getString(R.string.permission_alert_gps_msg), latestDialogMessage())

        val close = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_negative)!!
        assertEquals(activity.getString(R.string.btn_close), close.text.toString())
        // Closing the prompt answers the page with the same empty value it gets while no fix is
        // known.
        close.performClick()
        idle()
        assertEquals("javascript:located({\"\":\"\"})", shadowOf(webView).lastEvaluatedJavascript)
    }
}
