/*
 * Exercises KeypadPlugin in two modes. The full-screen mode starts TransKeyActivity for a result,
 * which is fed back through receiveResult. The inline mode runs in MainActivity's keypadContainer
 * and is opened through the private initInlineKeypad. Keys are pressed by finding Buttons by
 * caption in the view tree and clicking them, and the main looper is drained after each click so
 * the plugin's answers reach the WebView. Private fields and methods are reached by reflection,
 * and each test closes the web screen so the plugins are torn down before the next one.
 */
package lina.channel.ldc.app.plugin

import android.app.Activity
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonObject
import com.softsecurity.transkey.TransKeyActivity
import lina.channel.app.ui.web.endWebScreen
import lina.channel.app.ui.web.idle
import lina.channel.app.ui.web.startWebScreen
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The secure keypad as the page opens it on the program's web screen (MainActivity with WebFragment).
@RunWith(RobolectricTestRunner::class)
class KeypadPluginTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var plugin: KeypadPlugin

    @Before
    fun openWebScreen() {
        val (main, fragment) = startWebScreen()
        activity = main
        webView = fragment.webView
        plugin = PluginManager.getPlugin(KeypadPlugin::class.java.name) as KeypadPlugin
    }

    // ending MainActivity tears its plugins down (PluginManager.destroyPlugins in its onDestroy)
    @After
    fun closeWebScreen() = endWebScreen()

    /**
     * The !! fails the test at the lookup if the id is not in the activity's current layout.
     */
    private fun Activity.view(id: Int): View = findViewById<View>(id)!!

    /**
     * Pending main-thread work runs first; the result is null if the page has not been answered
     * yet.
     */
    private fun page(): String? {
        idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * A caption with no matching Button fails at the !!, which names the missing key at the press.
     */
    private fun press(root: View, vararg keys: String) {
        for (key in keys) {
            find(root, key)!!.performClick()
            idle()
        }
    }

    /**
     * Searches depth first: the view itself, then each child in index order, returning the first
     * Button whose text equals caption, or null.
     */
    private fun find(view: View, caption: String): Button? {
        if (view is Button && view.text.toString() == caption) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), caption)?.let { return it }
        return null
    }

    // Runs the full-screen keypad that the page's call starts, and hands its result back to the web screen.
    private fun fullScreen(vararg keys: String) {
        plugin.showSecureKeypad("onKeypad", """{"":"0"}""")
        // The plugin starts the keypad for a result; its Intent is replayed into a real
        // TransKeyActivity, so the keypad's own layout and result are used.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TransKeyActivity::class.java.name, started.intent.component!!.className)
        val keypad = Robolectric.buildActivity(TransKeyActivity::class.java, started.intent).setup().get()
        press(keypad.window.decorView, *keys)
        keypad.view(R.id.done).performClick()
        // done must finish the keypad, or no result would go back to the web screen.
        assertTrue(keypad.isFinishing)
        // receiveResult hands the keypad's result code and data to the web screen, as the system
        // does when a started activity finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(keypad).resultCode, shadowOf(keypad).resultIntent)
    }

    // The inline keypad, as showSecureKeypad opens it for a page asking for it. Every key the page names is
    // a hidden string (""), so one value stands for the keypad status, the type, the lengths...: as a number
    // it opens the full-screen keypad, and the inline one's type ("") does not read as a number. The test
    // therefore sets what showSecureKeypad sets from the page's JSON and opens the inline keypad past it.
    private fun inline() {
        plugin.callbackId = "onKeypad"
        set("keypadParams", JsonObject().apply { addProperty("", 0) })
        set("keypadStatus", 0)
        val open = KeypadPlugin::class.java.getDeclaredMethod("initInlineKeypad")
        open.isAccessible = true
        open.invoke(plugin)
        idle()
    }

    private fun set(field: String, value: Any) {
        val f = KeypadPlugin::class.java.getDeclaredField(field)
        f.isAccessible = true
        f.set(plugin, value)
    }

    @Test
    fun fullScreenKeypadAnswersThePage() {
        // After 1, 2 and 9, Del removes the 9 and 4 is added, so the input holds three characters,
        // 124.
        fullScreen("1", "2", "9", "Del", "4")
        // Every name of the keypad's result and of the page's JSON is a hidden string (""): the result holds
        // its last extra, the length, so the cipher data and secure key read as null, and the page's JSON holds
        // the last value put, the PBKDF2 data of that (none).
        assertEquals("javascript:onKeypad({\"\":null})", page())
        assertEquals("false", plugin.isShownKeypad())
        assertEquals(40, Base64.decode(plugin.getRandomKey(), Base64.DEFAULT).size)
    }

    @Test
    fun fullScreenKeypadWithNoInputOrCancelledAnswersNothing() {
        val before = page()
        // With no key pressed, done sends the page nothing, so the last script stays what it was
        // before.
        fullScreen()
        assertEquals(before, page())
        plugin.showSecureKeypad("onKeypad", """{"":"0"}""")
        val started = shadowOf(activity).nextStartedActivityForResult
        val keypad = Robolectric.buildActivity(TransKeyActivity::class.java, started.intent).setup().get()
        press(keypad.window.decorView, "7")
        // Cancel after typing 7 must also leave the page unanswered.
        keypad.view(R.id.cancel).performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(keypad).resultCode, shadowOf(keypad).resultIntent)
        assertEquals(before, page())
    }

    @Test
    fun inlineKeypadSendsEachKeyAndDecryptsToWhatWasTyped() {
        inline()
        val container = activity.view(R.id.keypadContainer)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals("true", plugin.isShownKeypad())
        // Opening the inline keypad answers the page at once, with the keypad's height under the
        // key "".
        assertEquals("javascript:onKeypad({\"\":${plugin.keypadCtrl.currentKeypadHeight}})", page())

        press(container, "1", "2")
        val first = page()
        press(container, "3")
        // each key: the page gets the input's PBKDF2 data, new for each key
        val pbkdf2 = Regex("javascript:onKeypad\\(\\{\"\":\"([0-9a-f]+)\"\\}\\)").matchEntire(page()!!)
        // The new answer must be hex data and must differ from the one sent after the second key.
        assertTrue(pbkdf2 != null && page() != first)
        // The field shows one mask character per key and never the digits.
        assertEquals("***", (activity.view(R.id.editText) as EditText).text.toString())

        // decryptFromSecureKeypad's decryption of the keypad's cipher data under its secure key
        val decrypt = KeypadPlugin::class.java.getDeclaredMethod(
            "decryptData", String::class.java, ByteArray::class.java, Int::class.java)
        decrypt.isAccessible = true
        val ctrl = plugin.keypadCtrl
        // decryptData takes the cipher data, the secure key and the input length; here it must
        // give back the three digits typed.
        assertEquals("123", decrypt.invoke(plugin, ctrl.cipherDataExWithPadding, ctrl.secureKey, ctrl.inputLength))

        // Complete: done() answers as for the full-screen keypad
        val firstKey = ctrl.secureKey
        activity.view(R.id.transkey_navi_complete_button).performClick()
        assertEquals("javascript:onKeypad({\"\":null})", page())
        assertEquals("false", plugin.isShownKeypad())
        assertEquals(View.GONE, container.visibility)

        // opened again: a new session key, and the new input decrypts to what was typed
        inline()
        assertEquals("true", plugin.isShownKeypad())
        press(container, "4", "5")
        // contentEquals compares the bytes, so the second session must not reuse the first key's
        // bytes.
        assertTrue(!ctrl.secureKey.contentEquals(firstKey))
        assertEquals("45", decrypt.invoke(plugin, ctrl.cipherDataExWithPadding, ctrl.secureKey, ctrl.inputLength))
    }

    @Test
    fun inlineKeypadCancelledHidesAndAnswersNothing() {
        inline()
        val answered = page()
        press(activity.view(R.id.keypadContainer), "5")
        val typed = page()
        assertTrue(typed != answered)
        // Clearing resets inputLength to 0 without hiding the keypad, and without answering the
        // page.
        plugin.clearKeyboardData()
        assertEquals(0, plugin.keypadCtrl.inputLength)
        activity.view(R.id.transkey_navi_cancel_button).performClick()
        // Cancel sends nothing, so the page's last answer is still the one from key 5.
        assertEquals(typed, page())
        assertEquals("false", plugin.isShownKeypad())
        assertEquals(View.GONE, activity.view(R.id.inputlayout01).visibility)
    }

    @Test
    fun backKeyHidesTheInlineKeypadThenGoesBackInThePage() {
        inline()
        val page = shadowOf(webView)
        // Reporting history lets the test see whether the back key reaches goBack.
        page.setCanGoBack(true)
        // the web screen's back key asks the plugins first (WebFragment.handleBack)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("false", plugin.isShownKeypad())
        assertEquals(View.GONE, activity.view(R.id.keypadContainer).visibility)
        assertEquals(0, page.goBackInvocations)
        // with the keypad gone, the back key goes on to the page's history
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
    }

    @Test
    fun hideWhenNotShownDoesNothing() {
        // With no keypad shown, hiding and clearing must change neither the page nor the shown
        // state.
        val before = page()
        plugin.hideSecureKeypad()
        plugin.clearKeyboardData()
        assertEquals("false", plugin.isShownKeypad())
        assertEquals(before, page())
    }
}
