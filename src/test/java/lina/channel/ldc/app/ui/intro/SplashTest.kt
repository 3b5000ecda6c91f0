/*
 * Runs the splash through three starts. The first has the scanner app and an answering version
 * server, the second has no scanner app, and the third has a server that accepts connections but
 * never answers. Each test sets the process-wide lina.api.url property as it needs. tearDown
 * clears the property and stops or closes whatever the test opened, so one test's server never
 * leaks into the next.
 */
package lina.channel.ldc.app.ui.intro

import lina.channel.ldc.app.TestDevice
import java.net.InetAddress
import java.net.ServerSocket
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.PluginPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.VersionApiServer

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private var server: VersionApiServer? = null
    /**
     * This socket is bound with a backlog of 1 and never accepted from. A connection gets queued
     * but receives no answer, so the client waits for its timeout instead of failing at once.
     */
    private var silent: ServerSocket? = null

    @After
    fun tearDown() {
        System.clearProperty("lina.api.url")
        server?.stop()
        silent?.close()
    }

    private fun string(id: Int) = LinaApplication.getInstance().getString(id)

    // Scanner started -> version check (integrity skipped on an emulator) -> first run: the permission screen.
    @Test
    fun splashScansChecksTheVersionAndOpensThePermissionScreen() {
        server = VersionApiServer("1.1.40").also { System.setProperty("lina.api.url", it.start()) }
        // Prepared before launch, because the splash checks for the scanner app at start-up.
        // missingScannerAsksForItsInstallation skips this step and gets the install dialog
        // instead.
        TestDevice.prepare()
        assertFalse(PluginPrefs.isMarkedSet())

        val activity = IntroRun.launch()
        assertTrue(IntroRun.waitFor { IntroRun.screen(activity) is PermissionFragment })
        // This test expects no dialog and nothing thrown at all, which is stricter than the other
        // tests, which allow the getScreenSize throws.
        assertEquals(emptyList<String>(), IntroRun.dialogTexts())
        assertEquals(emptyList<Throwable>(), IntroRun.thrown)
    }

    // Without the scanner app the splash asks to install it; cancel closes the screen.
    @Test
    fun missingScannerAsksForItsInstallation() {
        // There is no TestDevice.prepare here, so the scanner app is absent on this device.
        val activity = IntroRun.launch()
        assertTrue(IntroRun.waitFor { IntroRun.dialog() != null })
        val texts = listOf(R.string.alert_vaccine_msg_install, R.string.btn_install, R.string.btn_cancel).map { string(it) }
        assertTrue(IntroRun.dialogTexts().containsAll(texts))
        assertTrue(IntroRun.onlyDialogSizeStops())
        IntroRun.clickDialogButton(string(R.string.btn_cancel))
        // Cancel finishes the activity while it still shows the splash fragment.
        assertTrue(activity.isFinishing)
        assertTrue(IntroRun.screen(activity) is SplashFragment)
    }

    // A version server that doesn't answer in time: the network-error dialog (its OK button exits the app).
    @Test
    fun silentServerGetsTheNetworkErrorDialog() {
        // Port 0 lets the system pick a free port, which is read back through localPort.
        silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        System.setProperty("lina.api.url", "http://127.0.0.1:${silent!!.localPort}/")
        TestDevice.prepare()

        val activity = IntroRun.launch()
        // This waits 30 seconds instead of the default 20, because the dialog comes only once the
        // client gives up on the silent server.
        assertTrue(IntroRun.waitFor(30) { IntroRun.dialog() != null })
        assertTrue(IntroRun.dialogTexts().containsAll(listOf(string(R.string.alert_network_fail), string(R.string.btn_ok))))
        assertTrue(IntroRun.onlyDialogSizeStops())
        assertTrue(IntroRun.screen(activity) is SplashFragment)
    }
}
