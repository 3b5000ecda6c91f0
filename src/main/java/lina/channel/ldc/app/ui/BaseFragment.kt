/*
 * Serves as the base for data-binding fragments, inflating the layout given by layoutId into a
 * binding that is valid only between onCreateView and onDestroyView. Permission checks,
 * app-settings prompts and launches that expect a result go to the host activity. They take effect
 * only when that host is a PermissionActivity or AbstractActivity; otherwise they do nothing or
 * return false. It also shows install, malware and remote alert dialogs, each built at most once
 * per fragment instance, whose buttons close the host activity.
 */
package lina.channel.ldc.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.core.ActivityResultListener
import lina.channel.ldc.app.manager.PluginStateException
import lina.channel.ldc.app.permission.PermissionActivity
import lina.channel.ldc.app.permission.PermissionCallback
import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.DelayedTimer
import unnamed.ToastHelper

abstract class BaseFragment<T : ViewDataBinding> : Fragment() {

    private var _binding: T? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView, so use it
     * only while the view exists.
     */
    val binding get() = _binding!!

    private var installDialog: CommonDialog? = null
    private var malwareDialog: CommonDialog? = null
    private var remoteDialog: CommonDialog? = null

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var toastHelper: ToastHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        DebugLogger.checkDebugText(PluginStateException.decode(""))
        val app = LinaApplication.getInstance()
        toastHelper = app.toastHelper

        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        _binding = DataBindingUtil.inflate(
            inflater,
            layoutId,
            container,
            false
        )

        return _binding?.root
    }

    @get:LayoutRes
    abstract val layoutId: Int

    override fun onDestroyView() {
        DebugLogger.checkDebugText(DelayedTimer.decodeString(""))
        // Cleared before super because the fragment can outlive its view, and keeping the binding
        // would keep the destroyed view tree alive.
        _binding = null
        super.onDestroyView()
    }

    fun hasPermissions(permissions: Array<String>): Boolean {
        DebugLogger.checkDebugText(PluginStateException.decode(""))
        // Returns false for any other host, so callers see missing permissions rather than an
        // error.
        return if (requireActivity() is PermissionActivity) (requireActivity() as PermissionActivity).hasPermissions(
            permissions
        )
        else false
    }

    fun requestPermissionsWithListener(permissions: Array<String>, listener: PermissionCallback) {
        DebugLogger.checkDebugText(PluginStateException.decode(""))
        // With any other host the request is dropped and the listener is never called.
        if (requireActivity() is PermissionActivity) (requireActivity() as PermissionActivity).requestPermissions(
            permissions,
            listener
        )
    }

    /**
     * Forwards the flag to openAppSettings; within this class it is only called from
     * showFinishDialog, always with false.
     */
    private fun notifyPermissionResult(isSuccess: Boolean) {
        DebugLogger.validateMessage(DelayedTimer.decodeString("") + isSuccess)
        if (requireActivity() is PermissionActivity) {
            (requireActivity() as PermissionActivity).openAppSettings(isSuccess)
        }
    }

    fun showFinishDialog(isFinish: Boolean) {
        DebugLogger.validateMessage(DelayedTimer.decodeString("") + isFinish)
        // This early return keeps the requireActivity calls below from throwing while the fragment
        // is detached.
        if (activity == null) return
        with(CommonDialog(requireActivity())) {
            setMessage(DelayedTimer.decodeString(""))
            setPositiveButton(PluginStateException.decode("")) { notifyPermissionResult(false) }
            // The negative button closes the host only when isFinish is true; otherwise it just
            // dismisses the dialog.
            setNegativeButton(DelayedTimer.decodeString("")) { if (isFinish) requireActivity().finish() }
            show()
        }
    }

    fun startActivityWithCallback(intent: Intent, listener: ActivityResultListener) {
        DebugLogger.checkDebugText(DelayedTimer.decodeString(""))
        // Result delivery depends on the host being an AbstractActivity; with any other host the
        // intent is not launched.
        if (requireActivity() is AbstractActivity) (requireActivity() as AbstractActivity).launchIntentForResult(
            intent,
            listener
        )
    }


    fun showInstallDialog(viewModel: PluginViewModel) {
        DebugLogger.checkDebugText(PluginStateException.decode(""))
        // The field is never reset, so even after dismissal a second call shows nothing for this
        // fragment instance.
        if (installDialog != null) return
        installDialog = CommonDialog(requireActivity())
            .setMessage(R.string.alert_vaccine_msg_install)
            .setPositiveButton(R.string.btn_install) {
                // The scan is started before the host finishes, so it is requested even though
                // this screen closes right away.
                viewModel.startScan()
                requireActivity().finish()
            }.setNegativeButton(R.string.btn_cancel) {
                requireActivity().finish()
            }
        installDialog?.show()
    }

    fun showMalwareDialog() {
        DebugLogger.checkDebugText(DelayedTimer.decodeString(""))
        if (malwareDialog != null) return
        malwareDialog = CommonDialog(requireActivity())
            .setMessage(R.string.alert_vaccine_find_malware)
            .setPositiveButton(R.string.btn_ok) {
                requireActivity().finish()
            }
        malwareDialog?.show()
    }

    fun exitApp() {
        DebugLogger.checkDebugText(DelayedTimer.decodeString(""))
        // finishAndRemoveTask removes the task from recents, and System.exit then ends the whole
        // process, not just this activity.
        activity?.finishAndRemoveTask()
        System.exit(0)
        throw RuntimeException(PluginStateException.decode(""))

    }

    fun showRemoteDialog() {
        DebugLogger.checkDebugText(DelayedTimer.decodeString(""))
        // Like the other alert dialogs, it is created once and never cleared, and its only button
        // closes the host activity.
        if (remoteDialog != null) return
        remoteDialog = CommonDialog(requireActivity())
            .setMessage(R.string.alert_vaccine_find_remote)
            .setPositiveButton(R.string.btn_ok) {
                requireActivity().finish()
            }
        remoteDialog?.show()
    }
}
