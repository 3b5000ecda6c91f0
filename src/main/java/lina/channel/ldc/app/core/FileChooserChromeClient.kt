/*
 * Connects a WebView's file picker, new-window requests and JavaScript alert and confirm dialogs
 * to the hosting fragment. For a file request, onShowFileChooser stores the params and callback,
 * then either asks the fragment for permissions through WebPermissionCallback or calls
 * launchChooser directly. launchChooser starts a capture-only intent or a chooser built from a
 * document intent plus an optional capture intent. The fragment hands the activity result back to
 * onActivityResult, which turns it into URIs and delivers them through sendFilePaths.
 * fileChooserParams must be set by onShowFileChooser before launchChooser or createCaptureIntent
 * run.
 */
package lina.channel.ldc.app.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.os.Parcelable
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import lina.channel.app.ui.web.WebFragment
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.PluginLoadException
import lina.channel.ldc.app.manager.UploadException
import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.FileUriProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileChooserChromeClient(
    private val fragment: WebFragment
) : WebChromeClient(), ActivityResultListener {

    /**
     * The WebView callback still waiting for a result. At most one is held, because sendFilePaths
     * answers the old one before it stores the next.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Being lateinit, reading it before the first onShowFileChooser throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fileChooserParams: FileChooserParams
    /**
     * Set only in createCaptureIntent, once the output file exists. It is read in parseResultUris
     * when the returned intent carries no data.
     */
    private var capturedPath: String? = null

    /**
     * Static accessors that reach the private fragment, launchChooser and sendFilePaths of a given
     * instance from code outside the class.
     */
    companion object {
        fun getFragment(owner: FileChooserChromeClient): WebFragment = owner.fragment
        fun dispatchChooser(owner: FileChooserChromeClient) = owner.launchChooser()
        fun deliverResult(owner: FileChooserChromeClient, uris: Array<Uri>?, callback: ValueCallback<Array<Uri>>?) =
            owner.sendFilePaths(uris, callback)

        // Permissions requested before opening the chooser; one more is needed on API 28 and below
        private val permissions =
            buildList {
                // The array is built once, when the companion is initialised, so the SDK check
                // runs once per process.
                add(UploadException.decodeString(""))
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    add(PluginLoadException.decode(""))
                }
            }.toTypedArray().also {
                DebugLogger.checkDebugText(UploadException.decodeString(""))
            }
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
    }

    override fun onCreateWindow(
        view: WebView, isDialog: Boolean,
        isUserGesture: Boolean, resultMsg: Message
    ): Boolean {
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        // A new WebView, driven by ViewerWebClient, receives the content of the window the page
        // opens.
        val webView = WebView(fragment.requireContext())
        webView.webViewClient = ViewerWebClient(this)
        (resultMsg.obj as WebView.WebViewTransport).webView = webView
        // The transport's webView is set before the message is sent, because the WebView reads it
        // while handling the message.
        resultMsg.sendToTarget()

        // Returning true tells the WebView that a new window was supplied through resultMsg.
        return true
    }

    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooseParams: FileChooserParams
    ): Boolean {
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
        // Stored for launchChooser and createCaptureIntent, which read it later, possibly after
        // the permission round trip.
        fileChooserParams = fileChooseParams
        // Any earlier pending callback is answered with null, and the new one is then stored, so
        // each request is closed before the next is tracked.
        sendFilePaths(null, filePathCallback)

        // True when any accept type contains one of the three marker substrings. Requests without
        // them skip the permission request and go straight to the chooser.
        val needsPermission = fileChooseParams.acceptTypes.any {
            it.contains(UploadException.decodeString(""))
                    || it.contains(PluginLoadException.decode(""))
                    || it.contains(UploadException.decodeString(""))
        }
        if (needsPermission) requestStoragePermission()
        else launchChooser()

        // Returning true means the result will arrive later through the stored callback.
        return true
    }

    /**
     * Delivers uris to the stored callback and then replaces it with callback. For example,
     * onActivityResult passes (uris, null): the page gets the files and the slot is emptied, so a
     * second call does nothing.
     */
    private fun sendFilePaths(uris: Array<Uri>?, callback: ValueCallback<Array<Uri>>?) {
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = callback
    }

    private fun requestStoragePermission() {
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        fragment.requestPermissionsWithListener(permissions, WebPermissionCallback(this))
    }

    private fun launchChooser() {
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
        // When the page asks for capture, only the camera-style intent is launched, with no
        // chooser.
        if (fileChooserParams.isCaptureEnabled) launchCameraIntent()
        else launchFileChooserIntent()
    }

    private fun launchCameraIntent() {
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        try {
            // If no capture intent applies, the pending callback gets null and is cleared, so the
            // page sees a cancelled pick.
            createCaptureIntent()?.let { intent ->
                fragment.startActivityWithCallback(intent, this)
            } ?: sendFilePaths(null, null)
        } catch (e: ActivityNotFoundException) {
            // Reached when no activity can handle the intent. The callback stays pending until the
            // dialog button is pressed.
            CrashReporter.reportException(
                PluginLoadException.decode(""),
                UploadException.decodeString(""), e
            )
            showCancelDialog()
        }
    }

    private fun showCancelDialog() {
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
        val context = fragment.requireContext()
        CommonDialog(context).apply {
            setMessage(PluginLoadException.decode(""))
            setPositiveButton(UploadException.decodeString("")) {
                // Pressing the button answers the pending callback with null and clears it.
                sendFilePaths(null, null)
            }
            show()
        }
    }

    private fun launchFileChooserIntent() {
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        try {
            val intents = mutableListOf<Intent>()

            // The document intent gets a boolean extra, the accept types as an array extra and a
            // category. Its MIME type is the accept types joined by a separator.
            val fileIntent = Intent(PluginLoadException.decode(""))
                .putExtra(UploadException.decodeString(""), true)
                .putExtra(PluginLoadException.decode(""), fileChooserParams.acceptTypes)
                .addCategory(PluginLoadException.decode(""))
                .apply {
                    type = fileChooserParams.acceptTypes.joinToString(UploadException.decodeString(""))
                }
            intents.add(fileIntent)

            // Any capture intent is added after the document intent, so it ends up second in the
            // list.
            createCaptureIntent()?.let { captureIntent ->
                intents.add(captureIntent)
            }

            // removeAt(0) makes the document intent the chooser's main target, and whatever
            // remains goes in as the array extra. For example, [file, capture] gives main file and
            // extras [capture]; with no capture intent the extras array is empty.
            val chooserIntent = Intent.createChooser(
                intents.removeAt(0),
                PluginLoadException.decode("")
            ).apply {
                putExtra(UploadException.decodeString(""), intents.toTypedArray<Parcelable>())
            }

            fragment.startActivityWithCallback(chooserIntent, this)
        } catch (e: IOException) {
            CrashReporter.reportException(
                UploadException.decodeString(""),
                PluginLoadException.decode(""), e
            )
        }
    }

    private fun createCaptureIntent(): Intent? {
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
        // The first branch whose marker matches any accept type wins, so the branch order decides
        // which intent is built.
        return when {
            fileChooserParams.acceptTypes.any {
                it.contains(PluginLoadException.decode(""))
            } -> {
                DebugLogger.checkDebugText(UploadException.decodeString(""))
                Intent(PluginLoadException.decode("")).apply {
                    // The intent is returned even when no activity resolves or no file could be
                    // made. In those cases it simply has no output extra and capturedPath is not
                    // updated.
                    resolveActivity(fragment.requireContext().packageManager)?.let {
                        val photoFile = try {
                            createImageFile()
                        } catch (e: IOException) {
                            CrashReporter.reportException(
                                PluginLoadException.decode(""),
                                UploadException.decodeString(""), e
                            )
                            null
                        }
                        photoFile?.let { file ->
                            capturedPath = file.absolutePath
                            val uri = FileUriProvider.getUri(
                                fragment.requireContext(), file
                            )
                            putExtra(UploadException.decodeString(""), uri)
                        }
                    }
                }
            }

            fileChooserParams.acceptTypes.any {
                it.contains(UploadException.decodeString(""))
            } -> {
                DebugLogger.checkDebugText(PluginLoadException.decode(""))
                Intent(UploadException.decodeString(""))
            }

            fileChooserParams.acceptTypes.any {
                it.contains(UploadException.decodeString(""))
            } -> {
                DebugLogger.checkDebugText(PluginLoadException.decode(""))
                Intent(UploadException.decodeString(""))
            }

            else -> {
                DebugLogger.checkDebugText(PluginLoadException.decode(""))
                // Null means no capture option. The chooser then gets only the document intent,
                // and the capture-only path answers the callback with null.
                null
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        // Formatted with a fixed locale, so the text does not change with device settings.
        val timeStamp = SimpleDateFormat(
            PluginLoadException.decode(""), Locale.KOREA
        ).format(Date())
        // The name is prefix + timestamp + "_" + current milliseconds + suffix.
        val fileName = UploadException.decodeString("") + timeStamp + "_" +
                System.currentTimeMillis() + PluginLoadException.decode("")
        val storageDir = fragment.requireContext().externalCacheDir
        // When externalCacheDir is null, string interpolation puts the text "null" at the start of
        // the path.
        return File("${storageDir?.absolutePath}${File.separator}$fileName")
    }

    override fun onActivityResult(resultCode: Int, intent: Intent?) {
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        // Any result other than RESULT_OK, such as a cancel, becomes null. sendFilePaths then
        // answers the callback with null and clears it.
        val uris = if (resultCode == Activity.RESULT_OK) {
            parseResultUris(intent)
        } else null
        sendFilePaths(uris, null)
    }

    private fun parseResultUris(intent: Intent?): Array<Uri>? {
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        var uris: Array<Uri>? = null
        // && binds tighter than ||, so this branch covers a null intent or an intent with neither
        // clipData nor dataString. The result is the captured file, or null if capturedPath is
        // null.
        if (intent == null || intent.clipData == null && intent.dataString == null) {
            uris = capturedPath?.let { arrayOf(Uri.fromFile(File(it))) }
        } else if (intent.clipData != null) {
            val data = intent.clipData
            uris = data?.let { clip ->
                Array(clip.itemCount) {
                    clip.getItemAt(it).uri
                }
            }
        } else if (intent.dataString != null) {
            uris = arrayOf(Uri.parse(intent.dataString))
        }
        return uris
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        DebugLogger.validateString(UploadException.decodeString("") + url + PluginLoadException.decode("") + message)
        CommonDialog(view.context).apply {
            setMessage(message)
            // The page's alert call returns once OK confirms the result. Returning true tells the
            // WebView the app shows the dialog itself.
            setPositiveButton(fragment.getString(R.string.btn_ok)) { result.confirm() }
            show()
        }
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        DebugLogger.validateString(UploadException.decodeString("") + url + PluginLoadException.decode("") + message)
        view?.let {
            CommonDialog(it.context).apply {
                message?.let { setMessage(it) }
                // OK confirms and Cancel cancels, which gives the page's confirm call true or
                // false.
                setPositiveButton(fragment.getString(R.string.btn_ok)) { result?.confirm() }
                setNegativeButton(fragment.getString(R.string.btn_cancel)) { result?.cancel() }
                show()
            }
        }
        return true
    }
}
