package lina.channel.ldc.app

import android.content.Intent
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
        assertTrue(LinaApplication.getInstance() === app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            .setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is SplashFragment)
    }
}
