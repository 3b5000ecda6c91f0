package lina.channel.ldc.app

import android.content.Intent
import android.content.pm.PackageInfo
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusCtl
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
import server.VersionApiServer

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartsTheAppOnItsSplashScreen() {
        val app = RuntimeEnvironment.getApplication() as LinaApplication
        assertTrue(LinaApplication.getInstance() === app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // The device has the security app that the splash asks for; the version API is the local stand-in
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = V3MobilePlusCtl.SCANNER_PACKAGE })
        val server = VersionApiServer("1.1.40")
        System.setProperty("lina.api.url", server.start())
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                .setup().get()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            assertTrue(fragment is SplashFragment)
            // the splash goes on to the next screen once the version check is answered
            val end = System.currentTimeMillis() + 10_000
            while (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) === fragment &&
                System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        } finally {
            System.clearProperty("lina.api.url")
            server.stop()
        }
    }
}
