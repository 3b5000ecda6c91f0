/*
 * Runs the permission intro screen: on confirm it requests one permission set on devices below API
 * 33 (TIRAMISU) and the array from AppSettings.getStoragePermissions() on API 33 and above,
 * passing each request a callback object built on this fragment. The internal methods are the
 * entry points those callbacks and other package classes can use. Any of them can lead to the push
 * consent dialog, which marks PluginPrefs, sends the push and marketing choice through SetConfig,
 * and then swaps this fragment for WebFragment in R.id.fragment_container.
 */
package lina.channel.ldc.app.ui.intro

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tms.sdk.api.request.SetConfig

import lina.channel.ldc.app.AppSettings
import lina.channel.ldc.app.R
import lina.channel.ldc.app.databinding.FragmentPermissionBinding
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.PluginManager
import lina.channel.ldc.app.manager.PluginPrefs
import lina.channel.ldc.app.manager.ZipException
import lina.channel.ldc.app.permission.PermissionActivity
import lina.channel.ldc.app.plugin.PushPlugin
import lina.channel.ldc.app.ui.BaseFragment
import lina.channel.app.ui.web.WebFragment

import unnamed.AppIronAuthenticator
import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.WindowSizes

class PermissionFragment : BaseFragment<FragmentPermissionBinding>() {

    override val layoutId: Int
        get() = R.layout.fragment_permission

    override fun onAttach(context: Context) {
        super.onAttach(context)
        DebugLogger.d(AppIronAuthenticator.decode(""))
        // The back callback is registered with this fragment as lifecycle owner, so the dispatcher
        // drops it when the fragment is destroyed and it cannot outlive the screen.
        val callback = PermissionBackCallback(this)
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        DebugLogger.d(ZipException.decode(""))
        val titleColor = R.color.white
        WindowSizes.setStatusBarColor(requireActivity(), titleColor, true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DebugLogger.d(AppIronAuthenticator.decode(""))

        // On API 33 and above the confirm button never takes the legacy path, so the
        // essential-text and storage rows are hidden to match what will actually be requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            binding.essentialText.visibility = View.GONE
            binding.storageLayout.visibility = View.GONE
        }

        // The API level is checked again at click time and picks the same branch as the visibility
        // check above, so the layout and the request stay consistent.
        binding.confirmButton.setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                requestLegacyPermission()
            } else {
                requestNotificationPermission()
            }
        }
    }

    private fun requestLegacyPermission() {
        DebugLogger.d(ZipException.decode(""))
        // Requests a single permission, and PermissionResultCallback receives the outcome with a
        // reference back to this fragment.
        requestPermissionsWithListener(arrayOf(AppIronAuthenticator.decode("")), PermissionResultCallback(this))
    }

    /**
     * Both internal names lead to the same push consent dialog, so callers reach one flow
     * whichever name they use.
     */
    internal fun processPermissions() = showPushAlertDialog()
    internal fun showPushDialog() = showPushAlertDialog()

    internal fun showSettingsDialog() {
        DebugLogger.d(ZipException.decode(""))
        // The dialog is skipped when the fragment is detached. The host must be a
        // PermissionActivity, or the cast in the positive button throws. The negative button exits
        // the app.
        activity?.let { activity ->
            CommonDialog(requireActivity()).apply {
                setMessage(R.string.permission_alert_nessisary)
                setPositiveButton(R.string.btn_move_setting) {
                    (activity as PermissionActivity).openAppSettings(false)
                }
                setNegativeButton(R.string.btn_close) {
                    this@PermissionFragment.exitApp()
                }
            }.show()
        }
    }

    private fun requestNotificationPermission() {
        DebugLogger.d(ZipException.decode(""))
        // Despite the method name, the array requested here is the one from
        // AppSettings.getStoragePermissions(), handled by PermissionRetryCallback.
        val sortedPermissions = AppSettings.getStoragePermissions()
        val callback = PermissionRetryCallback(this)
        requestPermissionsWithListener(sortedPermissions, callback)
    }

    /**
     * 알림 동의 체크
     */
    private fun showPushAlertDialog() {
        DebugLogger.d(ZipException.decode(""))
        // The flag is marked before the dialog is shown, so it is recorded whichever button the
        // user picks.
        PluginPrefs.markAsSet()

        activity?.let {
            CommonDialog(requireActivity()).apply {
                setMessage(R.string.permission_alert_push_msg)
                setPositiveButton(R.string.btn_agree) {
                    // The first argument is true for both answers. Only the marketing flag follows
                    // the choice: agree gives (true, true) and not agree gives (true, false). Both
                    // buttons then move on to the web screen.
                    sendPushConfig(true, true)
                    navigateToWebFragment()
                }
                setNegativeButton(R.string.btn_not_agree) {
                    sendPushConfig(true, false)
                    navigateToWebFragment()
                }
            }.show()
        }
    }

    /**
     * push settings 처리 요청
     */
    private fun sendPushConfig(adPush: Boolean, isMarketingReceive: Boolean) {
        DebugLogger.i(ZipException.decode("") + adPush + AppIronAuthenticator.decode("") + isMarketingReceive)
        // The plugin is looked up by name and cast to PushPlugin, so a missing plugin or one of
        // another type throws here, before any config is sent.
        val plugin = PluginManager.getPlugin(ZipException.decode(""))
        val alive = (plugin as PushPlugin).isNotificationPermissionEnabled()
        alive.toBoolean()

        val config = SetConfig(activity)
        // The reply callback only logs the JSON result. Nothing in this class reads it, and
        // navigation is not tied to its outcome.
        config.request(adPush, isMarketingReceive) { result, _, _ ->
            DebugLogger.v(ZipException.decode("") + result.jsonObject)
        }
    }

    /**
     * WebFragment 로 교체
     */
    private fun navigateToWebFragment() {
        DebugLogger.d(ZipException.decode(""))
        try {
            val targetFragment = WebFragment()
            // Remove and add run in one transaction, so this fragment is replaced by WebFragment
            // in the container in a single commit.
            parentFragmentManager.beginTransaction().remove(this@PermissionFragment)
                .add(R.id.fragment_container, targetFragment, AppIronAuthenticator.decode("")).commit()
        } catch (e: IllegalArgumentException) {
            // Failures while building or committing the transaction are reported to CrashReporter
            // instead of being thrown, and the permission screen then stays where it is.
            CrashReporter.reportException(ZipException.decode(""), AppIronAuthenticator.decode(""), e)
        } catch (e: Exception) {
            CrashReporter.reportException(ZipException.decode(""), AppIronAuthenticator.decode(""), e)
        }
    }
}
