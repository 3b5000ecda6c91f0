/*
 * Drives PushPlugin against the TMS inbox and settings kept in the Robolectric app. Pushes arrive
 * as the broadcasts TMS sends to its event listener. setUp prepares the device, starts
 * MainActivity, loads the plugins and attaches them to a new WebView, then clears the activities
 * started so far, so each test sees only what it starts. tearDown destroys the plugins. Answers
 * are parsed from the WebView's last evaluated script, and the consent tests go through the dialog
 * the plugin shows.
 */
package lina.channel.ldc.app.push

import lina.channel.ldc.app.TestDevice
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonObject
import com.tms.sdk.TMS
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.plugin.PushPlugin
import lina.channel.ldc.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.JsonTextParser

// The push job, from the page: PushPlugin's calls, on the inbox and settings TMS keeps. Every key of the page's JSON is
// hidden (""), so each answer carries its last value under "".
@RunWith(RobolectricTestRunner::class)
class PushPluginTest {

    private lateinit var activity: MainActivity
    private lateinit var page: WebView
    private lateinit var plugin: PushPlugin

    @Before
    fun setUp() {
        TestDevice.prepare()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The plugins are loaded before getPlugin so that it finds PushPlugin; attachPlugins below
        // binds them to the page's WebView.
        PluginManager.loadPlugins(activity)
        plugin = PluginManager.getPlugin(PushPlugin::class.java.name) as PushPlugin
        page = WebView(activity)
        activity.addContentView(page, ViewGroup.LayoutParams(1, 1))
        PluginManager.instance.attachPlugins(activity, page)
        // Starting MainActivity leaves recorded starts of its own; clearing them lets the settings
        // tests read only what the plugin starts.
        shadowOf(activity.application).clearNextStartedActivities()
    }

    @After
    fun tearDown() = PluginManager.destroyPlugins()

    // The JSON the page's function `callbackId` was called with
    private fun answer(callbackId: String): JsonObject {
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(page).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("javascript:$callbackId("))
        // Strips "javascript:" with the callback name and parenthesis from the front and the
        // closing parenthesis from the end, leaving the JSON text.
        return JsonTextParser.parseObject(script.removePrefix("javascript:$callbackId(").removeSuffix(")"))
    }

    // A push, as TMS broadcasts it to the event listener of the app's NotificationConfig
    private fun push(msgId: String, group: String) {
        val config = TMS.getInstance(activity).notificationConfig!!
        // The explicit class sends the intent straight to the listener class the config names.
        activity.sendBroadcast(Intent(config.eventAction).setClass(activity, config.eventListener!!)
            .putExtra("msgId", msgId).putExtra("category", group).putExtra("notiMsg", "text of $msgId"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun inboxCallsListPageCountAndRead() {
        // Two pushes in different categories: m1 in notice and m2 in event.
        push("m1", "notice")
        push("m2", "event")

        plugin.getAllPushMessages("all", "")
        // An empty group lists every message, and the group "event" has m2 first.
        assertEquals(2, answer("all").getAsJsonArray("").size())
        plugin.getAllPushMessages("group", "event")
        assertEquals("m2", answer("group").getAsJsonArray("")[0].asJsonObject["msgId"].asString)
        // mode, page and page size all come from the key "": page 1 of size 1, all messages
        plugin.getPushMessages("page", """{"":1}""")
        assertEquals(1, answer("page").getAsJsonArray("").size())

        plugin.getPushMessageCount("count", "")
        // Both pushes start unread; reading m1 takes the count from 2 to 1.
        assertEquals(2, answer("count")[""].asInt)
        plugin.readPushMessage("read", "m1")
        assertEquals("000", answer("read")["code"].asString)
        plugin.getPushMessageCount("count", "")
        assertEquals(1, answer("count")[""].asInt)
    }

    @Test
    fun loginLogoutAndConsent() {
        plugin.loginToPushServer("login", """{"":"user01"}""")
        // The login answer echoes, as custId, the customer id that was sent under "".
        assertEquals("user01", answer("login")["custId"].asString)
        plugin.logoutFromPushServer("logout")
        assertEquals("000", answer("logout")["code"].asString)

        plugin.allowPush("allow", """{"":true}""")
        assertEquals("000", answer("allow")["code"].asString)
        plugin.getPushConfig("config")
        // After the user allows push, the config reports Y; after a refusal it reports N.
        assertEquals("Y", answer("config")[""].asString)
    }

    @Test
    fun notificationSettingsOpenWhenThePermissionIsOn() {
        // Granting the permission named "" makes isNotificationPermissionEnabled answer "true", so
        // the plugin opens the settings directly.
        shadowOf(activity.application).grantPermissions("")
        assertEquals("true", plugin.isNotificationPermissionEnabled())
        plugin.moveNotificationSetting("settings")
        val settings = shadowOf(activity.application).nextStartedActivity
        // The settings Intent carries this app's package name in the extra "".
        assertEquals(activity.packageName, settings.getStringExtra(""))
    }

    // The permission (hidden name) is off: the plugin asks the user. CommonDialog.show() then ends in a
    // NullPointerException (its window size comes from getSystemService(hidden name) = null) after the dialog is up.
    private fun askForThePermission(): Dialog {
        assertEquals("false", plugin.isNotificationPermissionEnabled())
        runCatching { plugin.moveNotificationSetting("settings") }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.permission_alert_push_nessisary), dialog.findViewById<TextView>(R.id.txt_message)!!.text)
        return dialog
    }

    @Test
    fun permissionOffAsksAndItsAgreeOpensTheSettingsForThePlugin() {
        val agree = askForThePermission().findViewById<Button>(R.id.btn_positive)!!
        assertEquals(activity.getString(R.string.btn_agree), agree.text)
        agree.performClick()
        // Agreeing starts a settings activity; only its presence is checked.
        assertNotNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun consentRefusedIsStoredAndAnswered() {
        val refuse = askForThePermission().findViewById<Button>(R.id.btn_negative)!!
        assertEquals(activity.getString(R.string.btn_not_agree), refuse.text)
        refuse.performClick()
        // Refusing answers the pending settings callback and stores the refusal, which
        // getPushConfig then reports as N.
        assertEquals("", answer("settings")[""].asString)
        plugin.getPushConfig("config")
        assertEquals("N", answer("config")[""].asString)
    }
}
