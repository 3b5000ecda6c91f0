/*
 * Lets JavaScript in a WebView open a secure TransKey keypad, either as its own activity or inline
 * in the host activity's layout, and sends encrypted input back to the page. showSecureKeypad
 * parses the request into keypadParams, stores callbackId and keypadStatus, then picks a path on
 * the UI thread; both paths go through buildKeypadIntent, which also makes a fresh random key.
 * Results come back through input on each keystroke and through done when entry finishes. done is
 * reached both as a listener method and from onPluginActivityResult. Both re-encrypt with
 * TransKeyCipher and send JSON to dispatchEvent under callbackId. onPluginCreate must run before
 * any bridge call, and showSecureKeypad before any result, because cipher, keypadCtrl, callbackId
 * and keypadParams are lateinit.
 */
package lina.channel.ldc.app.plugin

import android.content.Intent
import android.os.Build
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import com.google.gson.JsonObject
import com.softsecurity.transkey.ITransKeyActionListener
import com.softsecurity.transkey.ITransKeyActionListenerEx
import com.softsecurity.transkey.ITransKeyCallbackListener
import com.softsecurity.transkey.TransKeyActivity
import com.softsecurity.transkey.TransKeyCipher
import com.softsecurity.transkey.TransKeyCtrl
import java.security.SecureRandom
import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.manager.StringDecoder
import lina.channel.ldc.app.manager.TextDecoder
import unnamed.DeviceUtils
import unnamed.JsonTextParser

class KeypadPlugin(activity: AbstractActivity, webView: WebView) :
    PluginInterface(activity, webView), ITransKeyActionListener, ITransKeyActionListenerEx,
    ITransKeyCallbackListener {

    companion object {
        private val blank = ""
        private var prefix = ""
    }

    /**
     * Set true when either keypad path opens. Cleared by hideSecureKeypad and by an activity
     * result. hideSecureKeypad does nothing while it is false.
     */
    private var keypadShown = false
    /**
     * Overwritten by every showSecureKeypad call, so later events from an earlier keypad are sent
     * under the newest id.
     */
    lateinit var callbackId: String
    /**
     * Each keypadParams[...] lookup returns null for an absent key, and the following asInt or
     * asString then throws.
     */
    private lateinit var keypadParams: JsonObject
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Created once in onPluginCreate and reused by input, which replaces its secure key on every
     * keystroke.
     */
    private lateinit var cipher: TransKeyCipher
    lateinit var keypadCtrl: TransKeyCtrl
    /**
     * Empty until the first intent is built, so getRandomKey returns an empty string before any
     * keypad has been shown.
     */
    private var randomKey = ByteArray(0)
    /**
     * Holds -1 when idle, otherwise the status from the request; back press and done reset a
     * status of 0 to -1.
     */
    private var keypadStatus = -1

    /**
     * Builds the shared cipher and controller; every later use of them depends on this running
     * first.
     */
    override fun onPluginCreate(activity: AbstractActivity) {
        unnamed.DebugLogger.validateDetail(
            (StringDecoder.decode("") + prefix + TextDecoder.decode("")).trimIndent()
        )

        cipher = TransKeyCipher(StringDecoder.decode(""))
        keypadCtrl = TransKeyCtrl(this.activity)
    }

    override fun onPluginAdd() {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
    }

    override fun onPluginDestroy() {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
    }

    /**
     * Always tries to hide the keypad, which is a no-op if none is shown. It consumes the back
     * press only when the request set status 0. For example, status 0 returns true and resets to
     * -1, so the next back press returns false.
     */
    override fun onPluginBackPressed(): Boolean {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
        hideSecureKeypad()
        return if (keypadStatus == 0) {
            keypadStatus = -1
            true
        } else false
    }

    /**
     * resultCode is only logged, so a result with null data clears keypadShown and then dispatches
     * nothing.
     */
    override fun onPluginActivityResult(resultCode: Int, data: Intent?) {
        unnamed.DebugLogger.validateMessage(TextDecoder.decode("") + resultCode)
        keypadShown = false
        done(data)
    }

    /**
     * Replaces the field with 40 new random bytes on each call, so every keypad opening changes
     * what getRandomKey reports.
     */
    private fun generateRandomKey(): ByteArray {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
        randomKey = ByteArray(40)
        SecureRandom().nextBytes(randomKey)
        return randomKey
    }

    /**
     * Entry point from JavaScript: jsondata must be a JSON object holding every key read below, or
     * a lookup throws before any UI work starts.
     */
    @JavascriptInterface
    fun showSecureKeypad(callbackId: String, jsondata: String) {
        unnamed.DebugLogger.validateMessage(
            TextDecoder.decode("") + callbackId + StringDecoder.decode("") + jsondata
        )
        this.callbackId = callbackId
        keypadParams = JsonTextParser.parseObject(jsondata)

        keypadStatus = keypadParams[StringDecoder.decode("")].asInt

        val layout = keypadParams[StringDecoder.decode("")].asString
        val keyType = keypadParams[TextDecoder.decode("")].asString
        val type = keypadParams[StringDecoder.decode("")].asString
        val mode = keypadParams[TextDecoder.decode("")].asString
        val minLen = keypadParams[StringDecoder.decode("")].asInt
        val maxLen = keypadParams[StringDecoder.decode("")].asInt
        val margin = keypadParams[StringDecoder.decode("")].asString
        val size = keypadParams[TextDecoder.decode("")].asString
        val tech = keypadParams[StringDecoder.decode("")].asString
        val icon = keypadParams[TextDecoder.decode("")].asString
        val randomKeypadEnabled = keypadParams[StringDecoder.decode("")].asBoolean
        val randomPattern = keypadParams[StringDecoder.decode("")].asString
        val inputMask = keypadParams[TextDecoder.decode("")].asString
        val keyPosition = keypadParams[StringDecoder.decode("")].asString
        val shuffleType = keypadParams[TextDecoder.decode("")].asString
        // View and controller work must happen on the UI thread. A type equal to the one decoded
        // name opens the inline keypad; any other value launches the separate activity.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                if(type == TextDecoder.decode("")){
                   initInlineKeypad()
                }else{
                    startTransKeyActivity()
                }
            }
        })
    }

    /**
     * Opens the keypad as a separate activity with inputType 0 and timeout 30. Its result returns
     * through onPluginActivityResult into done.
     */
    private fun startTransKeyActivity() {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
        keypadShown = true

        val keypadType = keypadParams[StringDecoder.decode("")].asString
        val title = keypadParams[StringDecoder.decode("")].asString
        val maxLength = keypadParams[StringDecoder.decode("")].asInt
        val bottomEtc = keypadParams[StringDecoder.decode("")].asString
        val keypadHeight = keypadParams[StringDecoder.decode("")].asInt
        val fontSize = keypadParams[StringDecoder.decode("")].asString

        val intent = buildKeypadIntent(getKeypadLayoutType(), getKeypadMode(), keypadType, title, maxLength,
        bottomEtc, 0, 30)

        activity.launchIntentFor(
            KeypadPlugin::class.java.name,
            intent
        )
    }

    /**
     * Builds the keypad inside views of the host layout, using inputType 5 and timeout 0. Each
     * cast throws if a view id is absent or has another type.
     */
    private fun initInlineKeypad() {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
        keypadShown = true

        val keypadType = keypadParams[StringDecoder.decode("")].asString
        val title = keypadParams[StringDecoder.decode("")].asString
        val maxLength = keypadParams[StringDecoder.decode("")].asInt
        val bottomEtc = keypadParams[StringDecoder.decode("")].asString

        val layoutType = getKeypadLayoutType()
        val mode = getKeypadMode()
        val inputType = 5

        val keypadContainer = activity.findViewById<View>(R.id.keypadContainer) as FrameLayout
        val editText = (activity.findViewById<View>(R.id.inputlayout01) as ViewGroup).findViewById<View>(R.id.editText) as EditText
        val keyScroll = (activity.findViewById<View>(R.id.inputlayout01) as ViewGroup).findViewById<View>(R.id.keyscroll) as HorizontalScrollView
        val keyLayout = (activity.findViewById<View>(R.id.inputlayout01) as ViewGroup).findViewById<View>(R.id.keylayout) as LinearLayout
        val clearAll = (activity.findViewById<View>(R.id.inputlayout01) as ViewGroup).findViewById<View>(R.id.clearall) as ImageButton
        val keypadBallon = activity.findViewById<View>(R.id.keypadBallon) as RelativeLayout

        setupKeypadViews(layoutType, mode, keypadType, title, maxLength, bottomEtc, inputType,
            keypadContainer, editText, keyScroll, keyLayout, clearAll, keypadBallon)

        // The value passed to showKeypad is the layout type recomputed from keypadParams.
        showKeypad(getKeypadLayoutType())
    }

    /**
     * Initialises the controller with the intent and views, then registers this plugin for all
     * three listener kinds so keystrokes reach input and completion reaches done or cancel.
     */
    private fun setupKeypadViews(
        layoutType: Int, mode: Int, keypadType: String?, title: String?, maxLength: Int,
        bottomEtc: String?, inputType: Int, keypadContainer: FrameLayout, editText: EditText,
        keyScroll: HorizontalScrollView, keyLayout: LinearLayout, clearAll: ImageButton,
        keypadBallon: RelativeLayout
    ) {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        val intent = buildKeypadIntent(layoutType, mode, keypadType, title, maxLength, bottomEtc, inputType, 0)
        keypadCtrl.init(intent, keypadContainer, editText, keyScroll, keyLayout, clearAll, keypadBallon)
        keypadCtrl.setTransKeyListener(this)
        keypadCtrl.setTransKeyListenerEx(this)
        keypadCtrl.setTransKeyListenerCallback(this)
    }

    /**
     * Combines fixed options with four values copied from keypadParams, the title, the layout
     * type, the mode and a freshly generated random key.
     */
    private fun buildKeypadIntent(
        layoutType: Int, mode: Int, keypadType: String?, title: String?, maxLength: Int,
        bottomEtc: String?, inputType: Int, timeout: Int
    ): Intent {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        val intent = Intent(activity, TransKeyActivity::class.java)
        intent.putExtra(StringDecoder.decode(""), layoutType)
        intent.putExtra(TextDecoder.decode(""), mode)
        intent.putExtra(StringDecoder.decode(""), 1)
        intent.putExtra(TextDecoder.decode(""), false)
        intent.putExtra(StringDecoder.decode(""), false)
        intent.putExtra(TextDecoder.decode(""), false)
        intent.putExtra(StringDecoder.decode(""), false)
        intent.putExtra(TextDecoder.decode(""), false)
        intent.putExtra(StringDecoder.decode(""), false)
        intent.putExtra(TextDecoder.decode(""), 6)
        intent.putExtra(StringDecoder.decode(""), false)
        intent.putExtra(TextDecoder.decode(""), true)
        intent.putExtra(StringDecoder.decode(""), false)
        intent.putExtra(TextDecoder.decode(""), true)
        intent.putExtra(StringDecoder.decode(""), title)
        intent.putExtra(TextDecoder.decode(""), keypadParams[TextDecoder.decode("")].asInt)
        intent.putExtra(StringDecoder.decode(""), keypadParams[StringDecoder.decode("")].asInt)
        intent.putExtra(TextDecoder.decode(""), keypadParams[TextDecoder.decode("")].asString)
        intent.putExtra(StringDecoder.decode(""), keypadParams[StringDecoder.decode("")].asString)
        intent.putExtra(TextDecoder.decode(""), generateRandomKey())

        // On one device model the screen width is scaled to 70% for two extras. For example, a
        // width of 1080 gives (1080 * 0.7).toInt() = 756.
        if (Build.MODEL == StringDecoder.decode("")) {
            val width = DeviceUtils.getScreenWidth(activity)
            val w = (width * 0.7).toInt()
            intent.putExtra(TextDecoder.decode(""), w)
            intent.putExtra(StringDecoder.decode(""), w)
        }

        // The flag is false only when the request value is exactly 0; any other number sets it
        // true.
        if (keypadParams[StringDecoder.decode("")].asInt == 0) {
            intent.putExtra(TextDecoder.decode(""), false)
        } else {
            intent.putExtra(TextDecoder.decode(""), true)
        }
        return intent
    }

    // Maps the requested layout name to a TransKey keypad type (5 when unknown)
    private fun getKeypadLayoutType(): Int {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
        // Branches are checked from top to bottom, and the first label equal to the requested name
        // wins.
        return when (keypadParams[StringDecoder.decode("")].asString) {
            TextDecoder.decode("") -> 4
            StringDecoder.decode("") -> 9
            TextDecoder.decode("") -> 7
            StringDecoder.decode("") -> 8
            TextDecoder.decode("") -> 5
            StringDecoder.decode("") -> 6
            else -> 5
        }
    }

    // Maps the requested input mode name to a TransKey mode (2 when unknown)
    private fun getKeypadMode(): Int {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
        // As in getKeypadLayoutType, the first equal label decides the result, and an absent key
        // throws before any branch is checked.
        return when (keypadParams[StringDecoder.decode("")].asString) {
            TextDecoder.decode("") -> 2
            StringDecoder.decode("") -> 0
            TextDecoder.decode("") -> 1
            TextDecoder.decode("") -> 0
            StringDecoder.decode("") -> 4
            else -> 2
        }
    }

    /**
     * Shows the keypad, then adds two global layout listeners on each call. The second sets the
     * top padding to the container height minus 75% of the root height. For example, a 1600 px
     * container under a 2000 px root gets 1600 - 1500 = 100 px of padding.
     */
    private fun showKeypad(mode: Int) {
        unnamed.DebugLogger.validateMessage(StringDecoder.decode("") + mode)
        keypadCtrl.showKeypad(mode)
        val keypadContainer = activity.findViewById<View>(R.id.keypadContainer) as View
        keypadContainer.viewTreeObserver.addOnGlobalLayoutListener(KeypadHeightListener(this, keypadContainer))
        keypadContainer.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val softKeyboardHeight = keypadContainer.rootView.height * 0.75
                    val keypadHeight = keypadContainer.height
                    keypadContainer.setPadding(0, keypadHeight - softKeyboardHeight.toInt(), 0, 0)
                }
            }
        )
    }

    private fun closeKeypad() {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        keypadShown = false
        keypadCtrl.clearAllData()
        keypadCtrl.clearKeypad()
        keypadCtrl.finishTransKey(true)
    }

    /**
     * Returns early unless a keypad is open. The flag is cleared on the calling thread before the
     * posted controller calls run, so a repeated call in that gap also returns early.
     */
    @JavascriptInterface
    fun hideSecureKeypad() {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        if (!keypadShown) return

        activity.runOnUiThread(object : Runnable {
            override fun run() {
                keypadCtrl.clearAllData()
                keypadCtrl.clearKeypad()
                keypadCtrl.finishTransKey(true)
            }
        })

        keypadShown = false
    }

    /**
     * Reports the controller's own shown state as the text "true" or "false", which can differ
     * from keypadShown.
     */
    @JavascriptInterface
    fun isShownKeypad(): String {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        return keypadCtrl.isShown().toString()
    }

    /**
     * Wipes the entered data but leaves the keypad open and keypadShown unchanged.
     */
    @JavascriptInterface
    fun clearKeyboardData() {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                keypadCtrl.clearAllData()
                keypadCtrl.clearKeypad()
            }
        })
    }

    /**
     * The extras value is read and dropped; only hideSecureKeypad changes state here.
     */
    override fun cancel(intent: Intent) {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        intent.extras?.get(StringDecoder.decode(""))
        hideSecureKeypad()
    }

    /**
     * Sends nothing when the intent is null or the input length is 0, which includes a missing
     * length extra. Otherwise it re-encrypts the cipher data with the secure key the intent
     * carries. It then sends the raw and re-encrypted data, the length and the Base64 key.
     */
    override fun done(intent: Intent?) {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        if (intent == null) return

        val cipherData = intent.getStringExtra(StringDecoder.decode(""))
        val cipherDataEx = intent.getStringExtra(TextDecoder.decode(""))
        val secureKeyBytes = intent.getByteArrayExtra(StringDecoder.decode(""))
        val inputLength = intent.getIntExtra(TextDecoder.decode(""), 0)

        if (inputLength == 0) return

        if (keypadStatus == 0) {
            keypadStatus = -1
        }

        // Uses a new cipher set to the key from this intent rather than the shared field.
        val cipher = TransKeyCipher(StringDecoder.decode(""))
        cipher.setSecureKey(secureKeyBytes)
        val data = cipher.getPBKDF2DataEncryptCipherDataExWithPadding(cipherData)

        val json = JsonObject()
        json.addProperty(TextDecoder.decode(""), StringDecoder.decode(""))
        json.addProperty(TextDecoder.decode(""), cipherData)
        json.addProperty(StringDecoder.decode(""), cipherDataEx)
        json.addProperty(TextDecoder.decode(""), inputLength)
        json.addProperty(StringDecoder.decode(""), data)
        // The key is added only when the extra exists; the Base64.DEFAULT output is what
        // decryptFromSecureKeypad expects back.
        secureKeyBytes?.let {
            json.addProperty(TextDecoder.decode(""), String(Base64.encode(it, Base64.DEFAULT)))
        }

        dispatchEvent(callbackId, json)
    }

    /**
     * Called on each keystroke and reads the current state from the controller rather than an
     * intent. It sends the key index, padded cipher data, length and re-encrypted data.
     */
    override fun input(inputIndex: Int) {
        unnamed.DebugLogger.validateMessage(StringDecoder.decode("") + inputIndex)
        val cipherDataEx = keypadCtrl.getCipherDataExWithPadding()
        val secureKeyBytes = keypadCtrl.getSecureKey()
        val len = keypadCtrl.getInputLength()

        cipher.setSecureKey(secureKeyBytes)
        val encData = cipher.getPBKDF2DataEncryptCipherDataExWithPadding(cipherDataEx)

        val json = JsonObject()
        json.addProperty(StringDecoder.decode(""), TextDecoder.decode(""))
        json.addProperty(StringDecoder.decode(""), inputIndex)
        json.addProperty(TextDecoder.decode(""), cipherDataEx)
        json.addProperty(StringDecoder.decode(""), len)
        json.addProperty(TextDecoder.decode(""), encData)

        dispatchEvent(callbackId, json)
    }

    override fun maxTextSizeCallback() {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
    }

    override fun minTextSizeCallback() {
        unnamed.DebugLogger.checkDebugText(StringDecoder.decode(""))
    }

    /**
     * Decrypts into a buffer of exactly dataLength bytes. On success it copies the bytes into a
     * String and then fills the buffer with 1s. On failure it returns an empty string. For
     * example, dataLength 4 yields a four-byte buffer; a negative length makes ByteArray throw.
     */
    private fun decryptData(encryptedData: String, secureKey: ByteArray, dataLength: Int): String {
        unnamed.DebugLogger.validateMessage(
            TextDecoder.decode("") + encryptedData + StringDecoder.decode("") + dataLength
        )
        val decryptCipher = TransKeyCipher(TextDecoder.decode(""))
        decryptCipher.setSecureKey(secureKey)

        var result = StringBuffer()
        val pv = ByteArray(dataLength)

        if (decryptCipher.getDecryptCipherDataExWithPadding(encryptedData, pv)) {
            result = StringBuffer(String(pv))
            pv.fill(1)
        }

        return result.toString()
    }

    /**
     * JavaScript passes the encrypted data, the Base64 key sent by done and the input length, and
     * gets back the text returned by decryptData.
     */
    @JavascriptInterface
    fun decryptFromSecureKeypad(jsondata: String): String {
        unnamed.DebugLogger.validateMessage(StringDecoder.decode(""))
        val json = JsonTextParser.parseObject(jsondata)
        val encryptedData = json[TextDecoder.decode("")].asString
        val secureKeyB64 = json[TextDecoder.decode("")].asString
        val dataLength = json[TextDecoder.decode("")].asInt

        return decryptData(
            encryptedData,
            Base64.decode(secureKeyB64, Base64.DEFAULT),
            dataLength
        )
    }

    /**
     * Returns the most recent key from generateRandomKey in Base64, or an empty string before the
     * first keypad is opened.
     */
    @JavascriptInterface
    fun getRandomKey(): String {
        unnamed.DebugLogger.checkDebugText(TextDecoder.decode(""))
        return String(Base64.encode(randomKey, Base64.DEFAULT))
    }

}
