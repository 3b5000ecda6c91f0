/*
 * Starts MainActivity from the package's launcher intent and steps the main looper by hand, so the
 * tests can watch what the app shows and throws. launch clears the shared thrown list. run and the
 * uncaught-exception hook then fill it, and onlyDialogSizeStops judges it, so checks on it must
 * follow a launch. launchPastTheSplash sets lina.api.url only for the splash and removes it again
 * even when the permission screen never shows. The dialog helpers walk the latest showing dialog's
 * view tree for visible texts and buttons.
 */
package lina.channel.ldc.app.ui.intro

import lina.channel.ldc.app.TestDevice
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.VersionApiServer

// Drives the app as its host would: the scanner app on the device, the launcher start, the main looper.
internal object IntroRun {

    // What the app throws. CommonDialog.show() throws after showing its dialog: WindowSizes.getScreenSize asks
    // for the window service under its hidden name (""), which no service has. Uncaught ones are recorded on
    // their way to the host's handler (HostRunListener).
    val thrown = mutableListOf<Throwable>()

    /**
     * If no default handler was set before, host is null and an uncaught exception is only
     * recorded.
     */
    init {
        val host = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> thrown += e; host?.uncaughtException(thread, e) }
    }

    /**
     * This is also true when nothing was thrown, since all holds on an empty list, and any frame
     * named getScreenSize matches, whatever its class.
     */
    fun onlyDialogSizeStops() = thrown.all { e -> e.stackTrace.any { it.methodName == "getScreenSize" } }

    fun launch(): MainActivity {
        // Each launch starts a fresh record, so checks after it see only what this launch threw.
        thrown.clear()
        val app = LinaApplication.getInstance()
        // The !! fails the test if the package declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // setup runs the activity through create, start, resume and visible. A RuntimeException on
        // the way is recorded, and the activity is still returned, possibly not resumed.
        run { controller.setup() }
        return controller.get()
    }

    /**
     * Only RuntimeExceptions are caught; Errors and checked exceptions thrown through Kotlin still
     * fail the test.
     */
    fun run(action: () -> Unit) {
        try {
            action()
        } catch (e: RuntimeException) {
            thrown += e
        }
    }

    // The app started on a device that has the security app and taken past the splash (to the permission
    // screen) against the version API stand-in, which is stopped once the splash is done with it.
    fun launchPastTheSplash(): MainActivity {
        val server = VersionApiServer("1.1.40")
        // start gives the server's base URL. The finally block clears the property and stops the
        // server even when the check below fails, so later tests don't reach a stopped server.
        System.setProperty("lina.api.url", server.start())
        try {
            TestDevice.prepare()
            val activity = launch()
            // check throws IllegalStateException listing the recorded throwables if the permission
            // screen doesn't appear within the default 20 seconds.
            check(waitFor { screen(activity) is PermissionFragment }) { "the splash did not go on: $thrown" }
            return activity
        } finally {
            System.clearProperty("lina.api.url")
            server.stop()
        }
    }

    fun screen(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    // Runs the main looper until the condition holds (network answers arrive on other threads).
    fun waitFor(seconds: Int = 20, condition: () -> Boolean): Boolean {
        // The deadline uses wall-clock time, so seconds = 20 gives 20,000 ms. Each round idles,
        // tests the condition, then sleeps 20 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Idling inside run keeps an app exception from a queued task from ending the wait; it
            // is recorded in thrown instead.
            run { shadowOf(Looper.getMainLooper()).idle() }
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Only Robolectric's latest dialog is considered, and null comes back once that one is no
     * longer showing.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    // The texts a showing dialog displays (message and buttons).
    fun dialogTexts(): List<String> =
        dialog()?.window?.decorView?.let { texts(it).map { v -> v.text.toString() } }.orEmpty()

    fun clickDialogButton(text: String) {
        // The first visible TextView whose text equals the argument gets the click. A missing
        // dialog or text throws inside run and is recorded in thrown.
        run { texts(dialog()!!.window!!.decorView).first { it.text.toString() == text }.performClick() }
        // The looper is idled once more so work the click posted runs before the caller checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the tree depth-first in child order and keeps visible TextViews, Buttons included,
     * since Button extends TextView. A hidden ViewGroup is still walked, so a visible TextView
     * inside it is listed.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
