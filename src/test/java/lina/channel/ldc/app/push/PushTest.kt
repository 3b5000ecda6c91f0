/*
 * Runs the push path from end to end on the Robolectric app. The first test waits for
 * MainActivity's startup to set the registration flag in the tms_sdk preferences, while no push
 * token exists. The second puts WebFragment in the container and sends TMS's event broadcast. It
 * then checks the notification and the unread count, follows the notification's click through
 * PushClickActivity to MainActivity, and has the web screen hand the message to the page.
 */
package lina.channel.ldc.app.push

import lina.channel.ldc.app.TestDevice
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.tms.sdk.TMS
import lina.channel.app.ui.web.WebFragment
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.ConfigException
import lina.channel.ldc.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MessageJsonMapper

// The push job: the device's registration with TMS, and a push from its arrival to the page.
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as LinaApplication

    /**
     * Runs everything queued on the main looper, including callbacks posted back from other
     * threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun mainScreenRegistersTheDeviceWithTmsWithoutAToken() {
        TestDevice.prepare()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // FirebaseMessaging has no Play services here: its token task fails on a background thread
        val tmsState = app.getSharedPreferences("tms_sdk", Context.MODE_PRIVATE)
        var tries = 0
        // Registration finishes off the main thread, so the flag is polled up to 200 times, 50 ms
        // apart, about ten seconds, with the main looper drained each time.
        while (!tmsState.getBoolean("device_cert", false) && tries++ < 200) {
            Thread.sleep(50)
            idle()
        }
        assertTrue(tmsState.getBoolean("device_cert", false))
        assertNull(TMS.getInstance(app).pushToken)
    }

    @Test
    fun aPushIsKeptAndNotifiedAndItsClickBringsItToThePage() {
        // The app is on its web screen (put in place of the splash), the security scanner app on the device
        TestDevice.prepare()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val web = WebFragment()
        // The fragment is committed after create and before start, so the screen comes up showing
        // WebFragment in place of whatever create put in the container.
        controller.get().supportFragmentManager.beginTransaction().replace(R.id.fragment_container, web).commitNow()
        controller.start().resume().visible()
        idle()
        // Clearing what startup recorded makes the click's start of MainActivity the next one
        // read.
        shadowOf(app).clearNextStartedActivities()

        // The push arrives as TMS's event broadcast to the listener that LinaApplication set
        val config = TMS.getInstance(app).notificationConfig!!
        app.sendBroadcast(Intent(config.eventAction).setClass(app, config.eventListener!!)
            .putExtra("msgId", "m1").putExtra("notiTitle", "Notice").putExtra("notiMsg", "Your claim is paid"))
        idle()
        assertEquals(1, TMS.getInstance(app).allOfUnreadCount)
        // single() requires exactly one notification, the one for this push.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // Its click opens PushClickActivity, which hands the message to MainActivity and marks it read
        val click = shadowOf(notification.contentIntent).savedIntent
        // Only create runs; the activity finishes within it after passing the message on.
        val clicked = Robolectric.buildActivity(PushClickActivity::class.java, click).create().get()
        assertTrue(clicked.isFinishing)
        val toMain = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        // The extra must hold the clicked message as MessageJsonMapper maps it, compared as JSON
        // text.
        assertEquals(MessageJsonMapper.toPushJson(clicked.pushMsg).toString(), toMain.getStringExtra(ConfigException.decodeString("")))
        // Opening the click marks the message read, so the unread count goes from 1 to 0.
        assertEquals(0, TMS.getInstance(app).allOfUnreadCount)

        // The web screen looks the message up in the inbox (NewMsg) and gives it to the page
        web.requestMessage("m1")
        val page = shadowOf(web.webView).lastEvaluatedJavascript
        assertTrue(page, page.contains("\"msgId\":\"m1\"") && page.contains("Your claim is paid"))
        // a message the app was opened on is handed to the page once: its extra goes with it
        controller.get().intent.putExtra(ConfigException.decodeString(""), "{\"\":\"m1\"}")
        web.onPageFinished(null, null)
        assertNull(controller.get().intent.getStringExtra(ConfigException.decodeString("")))
        // Destroying the activity ends its timer here rather than in a later test.
        controller.pause().stop().destroy() // its page-load timer ends with it
    }
}
