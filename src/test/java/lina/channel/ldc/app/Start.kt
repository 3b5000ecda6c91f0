/*
 * Launches the app under Robolectric as a device would and walks the splash, permission, consent,
 * web and secure keypad screens, printing each screen's fragments, visible views and dialog and
 * saving screenshots, without asserting. main sets a Robolectric property, installs
 * HostRunListener's handler, runs start through JUnitCore and exits 0 or 1. launch stores the
 * activity controller in a field so a second launch can first end the first activity. act prints
 * runtime exceptions instead of failing, and settle repeatedly runs the main looper, so one
 * failing step does not end the walk. The API server's URL lives in lina.api.url only while start
 * runs.
 */
package lina.channel.ldc.app

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageInfo
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusCtl
import host.AndroidKeyStoreProvider
import lina.channel.app.ui.web.WebFragment
import com.softsecurity.transkey.TransKeyActivity
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.plugin.KeypadPlugin
import lina.channel.ldc.app.ui.intro.PermissionFragment
import lina.channel.ldc.app.ui.intro.SplashFragment
import org.robolectric.android.controller.ActivityController
import server.VersionApiServer
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/**
 * The start: Robolectric plays the device. It creates LinaApplication from the manifest, launches the
 * launcher activity as Android would, with the stand-ins it needs (the scanner app, the key store, the version
 * API server on this machine), walks through the splash, the permission screen and the web screen as a user
 * would, and prints what each screen shows; screenshots go to target/start*.png. Not a test: run it with `mvn -q test-compile exec:java` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // the device: the security scanner app installed, the key store, the API server's stand-in here
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = V3MobilePlusCtl.SCANNER_PACKAGE })
        AndroidKeyStoreProvider.install()
        val api = VersionApiServer(BuildConfig.VERSION_NAME)
        // start returns the server's URL; the finally block clears it and stops the server even if
        // the walk throws.
        System.setProperty("lina.api.url", api.start())
        try {
            var main = launch(app)
            show("splash", main)
            screenshot(main, File("target/start-1-splash.png"))
            // Waits up to ten seconds for a screen other than the splash.
            settle { screen(main) !is SplashFragment }
            show("next screen", main)
            screenshot(main, File("target/start-2-permission.png"))

            // Only when the splash led to the permission screen; otherwise the walk goes straight
            // to the web screen.
            if (screen(main) is PermissionFragment) {
                // the user allows what the app asks for and confirms, then agrees to push messages
                shadowOf(app).grantPermissions(*AppSettings.getStoragePermissions())
                act { main.findViewById<View>(R.id.confirm_btn)!!.performClick() }
                settle()
                show("push consent", main)
                screenshot(main, File("target/start-3-consent.png"))
                // The agree button is found by its text in the latest dialog.
                act { clickDialogButton(app.getString(R.string.btn_agree)) }
                settle()
                show("after the consent", main)

                // the app is opened again: the permission screen is done, the splash goes to the web screen
                controller.pause().stop().destroy()
                main = launch(app)
                settle { screen(main) !is SplashFragment }
            }
            show("web screen", main)
            (screen(main) as? WebFragment)?.let { web ->
                println("   bridges of the page (the program's objects; every JavaScript name is hidden):")
                val page = shadowOf(web.webView)
                println("     ${page.getJavascriptInterface("")?.javaClass?.simpleName} (the last one added under the name \"\")")
                println("     RSKSWFinCertManager: ${page.getJavascriptInterface("RSKSWFinCertManager")?.javaClass?.simpleName}")
                // Each plugin class named in AppSettings is shown as registered or "-".
                AppSettings.getPluginClasses().keys.forEach { name ->
                    println("     ${name.substringAfterLast('.')}: ${if (PluginManager.getPlugin(name) != null) "registered" else "-"}")
                }
            }
            screenshot(main, File("target/start.png"))

            // the page asks for the secure keypad (full screen): the keypad opens for a result
            act { (PluginManager.getPlugin(KeypadPlugin::class.java.name) as KeypadPlugin).showSecureKeypad("onKeypad", "{\"\":\"0\"}") }
            // Null when the plugin started nothing, in which case the keypad step is skipped.
            shadowOf(main).nextStartedActivityForResult?.let { started ->
                val keypad = Robolectric.buildActivity(TransKeyActivity::class.java, started.intent).setup().visible().get()
                // the user types 1, 2, 3, 4: the input shows masked
                listOf("1", "2", "3", "4").forEach { key -> act { find(keypad.window.decorView, key)!!.performClick() } }
                show("secure keypad", keypad)
                screenshot(keypad, File("target/start-4-keypad.png"))
            }
        } finally {
            System.clearProperty("lina.api.url")
            api.stop()
        }
    }

    private lateinit var controller: ActivityController<Activity>

    @Suppress("UNCHECKED_CAST")
    private fun launch(app: android.app.Application): Activity {
        // The launcher intent decides which activity starts, as on a device; !! fails when the
        // package has none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
        // Inside act, so a crash during creation is printed, and the partly set-up activity is
        // still returned.
        act { controller.setup().visible() }
        return controller.get()
    }

    /**
     * The cast fails for an activity that is not a FragmentActivity.
     */
    private fun screen(activity: Activity) =
        (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)

    // What the user does; where the app stops on a hidden string, the host says so and goes on.
    private fun act(action: () -> Unit) {
        try {
            action()
        } catch (e: RuntimeException) {
            println("   (the app stopped here: $e)")
        }
    }

    /**
     * Fails with !! when no dialog was ever shown or the text matches no view.
     */
    private fun clickDialogButton(text: String) = find(ShadowDialog.getLatestDialog()!!.window!!.decorView, text)!!.performClick()

    /**
     * Depth-first in child order; returns the first TextView whose text equals text exactly, or
     * null.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    // Lets the main looper and the app's background work run for a moment, or until the condition holds.
    private fun settle(millis: Long = 10_000, until: (() -> Boolean)? = null) {
        // Without a condition it always runs 1.5 s and ignores millis; with one it stops as soon
        // as the condition holds, at most millis, 10 s by default.
        val end = System.currentTimeMillis() + (if (until == null) 1500 else millis)
        while (System.currentTimeMillis() < end) {
            // Inside act, so an exception from posted work is printed and polling goes on.
            act { shadowOf(Looper.getMainLooper()).idle() }
            if (until?.invoke() == true) return
            // The 50 ms pause gives the app's background threads real time to progress between
            // idles.
            Thread.sleep(50)
        }
    }

    private fun show(title: String, activity: Activity) {
        println("== $title: ${activity.javaClass.simpleName}")
        if (activity is androidx.fragment.app.FragmentActivity) {
            activity.supportFragmentManager.fragments.forEach { println("   fragment: ${it.javaClass.simpleName}") }
        }
        printViews(activity.window.decorView, "   ")
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // The dialog is printed only while showing and owned by no activity or by this one, so a
        // dialog from the ended first launch is left out.
        if (dialog != null && dialog.isShowing && dialog.ownerActivity.let { it == null || it == activity }) {
            println("   dialog:")
            printViews(dialog.window!!.decorView, "     ")
        }
    }

    private fun printViews(view: View, indent: String) {
        // A view that is not VISIBLE hides its whole subtree, so none of it is printed.
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> println("${indent}web view: \"${shadowOf(view).lastLoadedUrl}\" (the start page's address is hidden)")
            is android.widget.ProgressBar -> println("${indent}progress")
            is TextView -> if (view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        }
        // TextView subclasses such as buttons are printed under their own class names.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), indent)
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // The class's NATIVE graphics mode is what lets draw put real pixels into this bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            val canvas = Canvas(bitmap)
            // A showing dialog is drawn centred over the activity; with a root 1080 wide and a
            // dialog 960 wide, it is shifted 60 pixels right.
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        // Creates the target directory if it is missing, so the first screenshot can be written.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before JUnitCore starts, so Robolectric reads it when it loads the Android
            // classes.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            HostRunListener.install()
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when start passed, and 1 otherwise.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
