/*
 * Checks that the package's launch intent resolves to MainActivity and that, started from that
 * intent, the activity shows SplashFragment in its fragment container. TestDevice.prepare() sets
 * up the device first. A loopback ServerSocket that never accepts is then named in the
 * lina.api.url property, so the splash's version request waits instead of moving on. The finally
 * block clears the property and closes the socket, so later tests start without them.
 */
package lina.channel.ldc.app

import android.content.Intent
import java.net.InetAddress
import java.net.ServerSocket
import org.robolectric.RuntimeEnvironment
import lina.channel.ldc.app.ui.MainActivity
import lina.channel.ldc.app.ui.intro.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartsTheAppOnItsSplashScreen() {
        val app = RuntimeEnvironment.getApplication() as LinaApplication
        // The application must be the very object getInstance() returns, compared by identity.
        assertTrue(LinaApplication.getInstance() === app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // The device has the security app that the splash asks for; its version check waits on a local socket
        // that doesn't answer, so the splash stays
        TestDevice.prepare()
        // Port 0 lets the system pick a free port, and with a backlog of 1 and no accept() a
        // connection can queue but never gets a reply.
        val api = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        System.setProperty("lina.api.url", "http://127.0.0.1:${api.localPort}/")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                .setup().get()
            // Draining the main looper runs the posted fragment transactions before the container
            // is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            assertTrue(fragment is SplashFragment)
        } finally {
            System.clearProperty("lina.api.url")
            api.close()
        }
    }
}
