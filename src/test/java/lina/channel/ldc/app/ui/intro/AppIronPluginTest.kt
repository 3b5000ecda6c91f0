/*
 * Checks the plugin that PluginManager holds once the app is past the splash. The test gives it a
 * WebView attached to the activity and asks it to run its check with a callback name. It then runs
 * the main looper until the page has been sent script, and expects a session id, a token and a
 * call to that callback carrying the token.
 */
package lina.channel.ldc.app.ui.intro

import android.view.ViewGroup
import android.webkit.WebView
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.plugin.AppIronPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppIronPluginTest {

    // The page asks the plugin that the main activity loaded for the integrity check, then for its session id and token.
    @Test
    fun integrityCheckAnswersThePageAndKeepsSessionIdAndToken() {
        val activity = IntroRun.launchPastTheSplash()
        val plugin = PluginManager.getPlugin(AppIronPlugin::class.java.name) as AppIronPlugin
        val page = WebView(activity).also { activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(it) }
        plugin.setWebView(page)
        // Before any check the session id is empty, so the later non-empty values can only come
        // from startAppShield.
        assertEquals("", plugin.getAppShieldSid())

        plugin.startAppShield("onAppShield")
        // The wait lasts up to 10 seconds, and the shadow's lastEvaluatedJavascript stays null
        // until the plugin calls back into the page.
        assertTrue(IntroRun.waitFor(10) { shadowOf(page).lastEvaluatedJavascript != null })

        val token = plugin.getAppShieldToken()
        assertTrue(plugin.getAppShieldSid().isNotEmpty() && token.isNotEmpty())
        val script = shadowOf(page).lastEvaluatedJavascript
        // The script is passed as the assertion message, so a failure shows what the page
        // received.
        assertTrue(script, script.startsWith("javascript:onAppShield(") && script.contains(token))
    }
}
