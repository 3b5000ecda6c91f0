package lina.channel.ldc.app.ui.intro

import android.view.View
import lina.channel.ldc.app.AppSettings
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.PluginPrefs
import lina.channel.ldc.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.VersionApiServer

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    private val server = VersionApiServer("1.1.40")
    private lateinit var activity: MainActivity

    @Before
    fun reachThePermissionScreen() {
        System.setProperty("lina.api.url", server.start())
        IntroRun.installScanner()
        activity = IntroRun.launch()
        assertTrue(IntroRun.waitFor { IntroRun.screen(activity) is PermissionFragment })
    }

    @After
    fun tearDown() {
        System.clearProperty("lina.api.url")
        server.stop()
    }

    private fun pushConsentAsked(): Boolean {
        val app = LinaApplication.getInstance()
        return IntroRun.dialogTexts().containsAll(
            listOf(R.string.permission_alert_push_msg, R.string.btn_agree, R.string.btn_not_agree).map { app.getString(it) }
        ) && PluginPrefs.isMarkedSet() && IntroRun.onlyDialogSizeStops()
    }

    // The permissions granted: the push-consent dialog, and the permission screen is marked done.
    @Test
    fun grantedPermissionsLeadToThePushConsent() {
        shadowOf(LinaApplication.getInstance()).grantPermissions(*AppSettings.getStoragePermissions())
        assertFalse(PluginPrefs.isMarkedSet())
        IntroRun.run { activity.findViewById<View>(R.id.confirm_btn)!!.performClick() }

        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(IntroRun.waitFor(5) { pushConsentAsked() })
    }
}
