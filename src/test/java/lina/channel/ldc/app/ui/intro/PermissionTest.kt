/*
 * Takes the app to the permission screen and grants the storage permissions beforehand. It then
 * presses the confirm button and expects no runtime permission request, followed by the
 * push-consent dialog.
 */
package lina.channel.ldc.app.ui.intro

import android.view.View
import lina.channel.ldc.app.AppSettings
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.PluginPrefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    /**
     * All three strings must be on the showing dialog, the prefs mark must be set, and the only
     * things thrown may come from getScreenSize.
     */
    private fun pushConsentAsked(): Boolean {
        val app = LinaApplication.getInstance()
        return IntroRun.dialogTexts().containsAll(
            listOf(R.string.permission_alert_push_msg, R.string.btn_agree, R.string.btn_not_agree).map { app.getString(it) }
        ) && PluginPrefs.isMarkedSet() && IntroRun.onlyDialogSizeStops()
    }

    // The permissions granted: the push-consent dialog, and the permission screen is marked done.
    @Test
    fun grantedPermissionsLeadToThePushConsent() {
        val activity = IntroRun.launchPastTheSplash()
        shadowOf(LinaApplication.getInstance()).grantPermissions(*AppSettings.getStoragePermissions())
        // The mark is unset before the press, so finding it set in pushConsentAsked shows that
        // this flow set it.
        assertFalse(PluginPrefs.isMarkedSet())
        IntroRun.run { activity.findViewById<View>(R.id.confirm_btn)!!.performClick() }

        // With every permission already granted, the screen requests none.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(IntroRun.waitFor(5) { pushConsentAsked() })
    }
}
