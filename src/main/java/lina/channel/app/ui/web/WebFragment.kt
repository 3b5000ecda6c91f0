/*
 * Hosts the app's web page in a WebView inside a fragment and connects native bridges, page
 * callbacks and view-model observers to it. onCreateView registers one broadcast receiver for five
 * actions, builds the bridge objects and adds them as JavaScript interfaces, sets the page and
 * chrome clients and clears cache and history. It then starts observing the view models and calls
 * onPageStarted itself so the loading dialog and timer run before any real page event. Page
 * callbacks drive the loading dialog and the view-model timer. When a page finishes and
 * intentConsumed is false, the pending intent's message id is looked up through NewMsg and the
 * matching message is handed to the page as JSON.
 */
package lina.channel.app.ui.web

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.StringRes
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.tms.sdk.api.request.NewMsg
import com.dalleria.ksw.RSKSWFinCertManager
import com.seltavel.vestpin.service.VestPinLibImpl
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.core.CoreInterface
import lina.channel.ldc.app.core.FileChooserChromeClient
import lina.channel.ldc.app.core.LinaWebView
import lina.channel.ldc.app.core.PageEventListener
import lina.channel.ldc.app.core.WebPageClient
import lina.channel.ldc.app.databinding.FragmentWebBinding
import lina.channel.ldc.app.manager.ConfigException
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.manager.UploadException
import lina.channel.ldc.app.ui.BaseFragment
import lina.channel.ldc.app.ui.MainActivity
import lina.channel.ldc.app.ui.MainViewModel
import unnamed.BroadcastManager
import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.JsonTextParser
import unnamed.LoadingDialog
import unnamed.MessageJsonMapper
import unnamed.ReceiverAction
import unnamed.WindowSizes

/**
 * Acts as the PageEventListener given to WebPageClient, so page start, finish and error events
 * come back to this fragment.
 */
class WebFragment : BaseFragment<FragmentWebBinding>(), PageEventListener {

    override val layoutId: Int
        get() = R.layout.fragment_web

    /**
     * Scoped to the activity, so intent and newIntent carry the activity's intents rather than
     * fragment-local state.
     */
    private val intentViewModel: MainViewModel by activityViewModels()
    internal val webViewModel: WebViewModel by viewModels()

    /**
     * Assigned in onCreateView and unregistered in onDestroyView, so it is only valid between
     * those two calls.
     */
    private lateinit var receiver: WebBroadcastReceiver
    internal lateinit var progressHelper: LoadingDialog
    /**
     * Reads through binding on every access instead of caching the view.
     */
    internal val webView: LinaWebView
        get() = binding.webView

    /**
     * Set once and never reset, so the retry dialog appears at most once per fragment instance
     * even if the network error repeats.
     */
    private var errorShown = false
    /**
     * While true, onPageFinished skips the pending-intent lookup and the ACTION_A broadcast.
     */
    internal var intentConsumed = false

    private lateinit var coreInterface: CoreInterface

    override fun onAttach(context: Context) {
        super.onAttach(context)
        DebugLogger.trace(UploadException.decodeString(""))
        DebugLogger.debug(ConfigException.decodeString(""))
        val callback = BackPressHandler(this)
        // With the fragment as lifecycle owner, the callback only receives back presses while the
        // fragment is started, and it is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        DebugLogger.trace(ConfigException.decodeString(""))
        // Always writes true, so any fragment recreated from saved state finds the flag that
        // onCreate checks.
        outState.putBoolean(UploadException.decodeString(""), true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.trace(UploadException.decodeString(""))
        DebugLogger.debug(ConfigException.decodeString(""))

        // A fragment restored from saved state is removed again
        val inScene = savedInstanceState?.getBoolean(UploadException.decodeString(""), false) == true
        // On first creation savedInstanceState is null, so inScene is false and the fragment
        // stays. After recreation the flag saved above is true, and the fragment is removed.
        if (inScene) parentFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        DebugLogger.trace(UploadException.decodeString(""))
        DebugLogger.debug(ConfigException.decodeString(""))

        WindowSizes.setStatusBarColor(requireActivity(), R.color.white, true)
        // The base class inflates the binding here, so every later binding.webView access depends
        // on this call coming first.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // One receiver instance serves all five actions, and a single unregister call in
        // onDestroyView removes it.
        receiver = WebBroadcastReceiver(webView)
        BroadcastManager.register(context, ReceiverAction.ACTION_A, receiver)
        BroadcastManager.register(context, ReceiverAction.ACTION_B, receiver)
        BroadcastManager.register(context, ReceiverAction.ACTION_C, receiver)
        BroadcastManager.register(context, ReceiverAction.ACTION_D, receiver)
        BroadcastManager.register(context, ReceiverAction.ACTION_E, receiver)

        progressHelper = LoadingDialog(requireActivity())

        // Casts the host activity; a host that is not an AbstractActivity throws
        // ClassCastException here and at the plugin attach below.
        coreInterface = CoreInterface(requireActivity() as AbstractActivity, binding.webView)
        val vestPin = ConfigException.decodeString("")
        val vestPinLib = VestPinLibImpl(requireActivity(), binding.webView, vestPin)

        PluginManager.instance.attachPlugins(requireActivity() as AbstractActivity, binding.webView)

        binding.webView.apply {
            setWebViewClient(WebPageClient(requireActivity(), this@WebFragment))
            webChromeClient = FileChooserChromeClient(this@WebFragment)
            addJavascriptInterface(coreInterface, "")
            addJavascriptInterface(vestPinLib, "")
            addJavascriptInterface(RSKSWFinCertManager(requireActivity(), this), "RSKSWFinCertManager")

            // Passing true also clears disk-cached files, so every view creation starts without
            // cached content or back history.
            clearCache(true)
            clearHistory()
        }

        // The observer is removed again in onDestroyView, which keeps it bound to this view's
        // lifetime only.
        viewLifecycleOwner.lifecycle.addObserver(webViewModel)
        observeViewModels()
        // Invoked by hand with null arguments so the loading dialog shows and the timeout timer
        // starts before the first real page event.
        onPageStarted(null, null)
        return view
    }

    private fun observeViewModels() {
        DebugLogger.trace(UploadException.decodeString(""))
        DebugLogger.debug(ConfigException.decodeString(""))

        // Every observer is tied to viewLifecycleOwner, so each handler stops receiving updates
        // once the view is destroyed.
        webViewModel.loadTimedOut.observe(viewLifecycleOwner, FunctionObserverAdapter(LoadTimeoutObserver(this)))
        intentViewModel.intent.observe(viewLifecycleOwner, FunctionObserverAdapter(NavigationIntentHandler(this)))
        intentViewModel.newIntent.observe(viewLifecycleOwner, FunctionObserverAdapter(DeepLinkIntentHandler(this)))
        webViewModel.resultLiveData.observe(viewLifecycleOwner, FunctionObserverAdapter(ResultHandler(this)))
        webViewModel.malwareDetected.observe(viewLifecycleOwner, FunctionObserverAdapter(MalwareObserver(this)))
        webViewModel.remoteControlDetected.observe(viewLifecycleOwner, FunctionObserverAdapter(RemoteControlObserver(this)))
    }

    internal fun setLoading(loading: Boolean) = if (loading) progressHelper.show() else progressHelper.dismiss()

    /**
     * The request is asynchronous. On success it scans the list and sends only the first message
     * whose msgId matches to the page, and it does nothing if none match. On failure it logs the
     * result to CrashReporter.
     */
    internal fun requestMessage(msgId: String) {
        DebugLogger.debug(ConfigException.decodeString("") + msgId)

        NewMsg(LinaApplication.instance).request { result, msgList ->
            if (result.isSuccess) {
                for (msg in msgList) {
                    if (msg.msgId == msgId) {
                        binding.webView.evaluateKeyValue(ConfigException.decodeString(""), MessageJsonMapper.toJsonString(msg))
                        break
                    }
                }
            } else {
                CrashReporter.instance.logInfo(ConfigException.decodeString(""), UploadException.decodeString("") + result)
            }
            // Runs after both success and failure, so the extra is cleared even when no message
            // matched. If no intent is held, nothing is removed.
            intentViewModel.intent.value?.removeExtra(ConfigException.decodeString(""))
        }
    }

    override fun onResume() {
        super.onResume()
        DebugLogger.trace(UploadException.decodeString(""))
        DebugLogger.debug(ConfigException.decodeString(""))
        // onResume sends ACTION_C and onPause sends ACTION_B, letting the registered receiver
        // react to the fragment becoming visible or hidden.
        BroadcastManager.send(context, ReceiverAction.ACTION_C, null)
    }

    override fun onPause() {
        super.onPause()
        DebugLogger.trace(UploadException.decodeString(""))
        DebugLogger.debug(ConfigException.decodeString(""))
        BroadcastManager.send(context, ReceiverAction.ACTION_B, null)
    }

    override fun onDestroyView() {
        DebugLogger.trace(UploadException.decodeString(""))
        DebugLogger.debug(ConfigException.decodeString(""))
        // Teardown runs before super.onDestroyView so binding and the view lifecycle owner are
        // still usable for the page call, unregister and observer removal.
        progressHelper.dismiss()
        binding.webView.evaluateKeyValue(ReceiverAction.ACTION_D.key, null)
        BroadcastManager.unregister(context, receiver)
        viewLifecycleOwner.lifecycle.removeObserver(webViewModel)
        super.onDestroyView()
    }

    internal fun showErrorDialog(message: String) {
        DebugLogger.debug(ConfigException.decodeString("") + message)

        // Shows the error background behind the dialog. The dialog cannot be cancelled, so OK,
        // which finishes the activity, is the only way out.
        binding.bgError.visibility = View.VISIBLE
        CommonDialog(requireContext()).run {
            setCancelable(false)
            setTitle(ConfigException.decodeString(""))
            setMessage(message)
            setPositiveButton(R.string.btn_ok) { requireActivity().finish() }
            show()
        }
    }

    /**
     * Back handling runs in order: a plugin that consumes the press ends it, otherwise the WebView
     * goes back in its history, and only with no history does the activity's exit path run.
     */
    internal fun handleBack() {
        DebugLogger.trace(UploadException.decodeString(""))

        if (PluginManager.instance.handleBackPressed(ConfigException.decodeString(""))) {
            return
        }
        DebugLogger.debug(UploadException.decodeString("") + binding.webView.url)
        DebugLogger.debug(ConfigException.decodeString("") + binding.webView.canGoBack())
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            (requireActivity() as MainActivity).onBackPressedExit()
        }
    }

    /**
     * Every error is logged and the dialog dismissed first. A null code stops there. Code -2 with
     * a description that matches case-insensitively loads a fixed URL and shows the retry dialog
     * once. Any other code is only logged.
     */
    override fun onError(errorCode: Int?, description: String) {
        DebugLogger.debug(UploadException.decodeString("") + errorCode + ConfigException.decodeString("") + description)

        CrashReporter.instance.logInfo(UploadException.decodeString(""), ConfigException.decodeString("") + errorCode + UploadException.decodeString("") + description)

        progressHelper.dismiss()
        when {
            errorCode == null -> return
            (errorCode == -2) && description.contains(UploadException.decodeString(""), true) -> {
                if (errorShown) return
                errorShown = true
                binding.webView.loadUrl(ConfigException.decodeString(""))
                showRetryDialog(R.string.alert_network_temp_failure)
            }
        }
    }

    private fun showRetryDialog(@StringRes id: Int) {
        DebugLogger.debug(UploadException.decodeString("") + id)

        CommonDialog(requireContext()).run {
            setMessage(getString(id))
            // Unlike showErrorDialog, OK here calls exitApp instead of finishing the activity.
            setPositiveButton(R.string.btn_ok) { exitApp() }
            show()
        }
    }

    override fun onPageStarted(view: WebView?, url: String?) {
        DebugLogger.debug(UploadException.decodeString("") + url)
        // Without an attached activity, neither the dialog nor the timer is started.
        if (activity != null) {
            progressHelper.show()
            webViewModel.startTimer()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        DebugLogger.debug(UploadException.decodeString("") + url)
        progressHelper.dismiss()
        // Pairs with startTimer in onPageStarted; stopping it here keeps loadTimedOut from firing
        // for a page that loaded.
        webViewModel.stopTimer()
        if (intentConsumed) {
            return
        }
        processPendingIntent()
        BroadcastManager.send(context, ReceiverAction.ACTION_A, null)
    }

    private fun processPendingIntent() {
        DebugLogger.trace(UploadException.decodeString(""))
        // A missing intent or extra leaves nothing to do. Otherwise the extra is parsed as a JSON
        // object, and one member is read as the message id passed to requestMessage.
        intentViewModel.intent.value?.getStringExtra(ConfigException.decodeString(""))?.let { json ->
            requestMessage(JsonTextParser.parseObject(json).get(ConfigException.decodeString("")).asString)
        }
    }
}
