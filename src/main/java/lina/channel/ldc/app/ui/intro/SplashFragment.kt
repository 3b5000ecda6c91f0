/*
 * Drives the splash screen. SplashViewModel runs the app-version check, and this fragment turns
 * each LiveData it exposes into a dialog or a route to the next screen. The view model is added as
 * an observer of the view lifecycle in onCreateView and removed in onDestroyView, so it follows
 * only the current view. Each LiveData is observed through FunctionObserverAdapter around a
 * handler object given this fragment. Those handlers call back through the internal methods to
 * show dialogs or open the web or permission screen.
 */
package lina.channel.ldc.app.ui.intro

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.launch

import lina.channel.app.ui.web.FunctionObserverAdapter
import lina.channel.ldc.app.R
import lina.channel.ldc.app.databinding.FragmentSplashBinding
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.SessionException
import lina.channel.ldc.app.ui.BaseFragment

import unnamed.CommonDialog
import unnamed.DebugLogger
import unnamed.DeviceUtils
import unnamed.LoadingDialog
import unnamed.WindowSizes

/**
 * 앱 버전 체크 후 다음 action 진행
 */
class SplashFragment : BaseFragment<FragmentSplashBinding>() {

    override val layoutId: Int
        get() = R.layout.fragment_splash

    /**
     * The view model is created lazily on first use, which is in onCreateView. It is kept for the
     * fragment's lifetime, so it survives the view being destroyed and recreated.
     */
    internal val viewModel: SplashViewModel by lazy {
        SplashViewModelProvider(this)()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        DebugLogger.d(CommonDialog.decode(""))
        // A DisabledBackCallback is registered with this fragment as owner, so the dispatcher
        // removes it when the fragment is destroyed.
        val callback = DisabledBackCallback()
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        DebugLogger.d(CommonDialog.decode(""))
        val titleColor = R.color.navy
        WindowSizes.setStatusBarColor(requireActivity(), titleColor, false)
        // A new LoadingDialog is given to the view model each time the view is created, so it is
        // always built from the current context.
        viewModel.loadingDialog = LoadingDialog(requireContext())
        // Adding the view model here and removing it in onDestroyView keeps it from observing a
        // stale view lifecycle after recreation.
        viewLifecycleOwner.lifecycle.addObserver(viewModel)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DebugLogger.d(CommonDialog.decode(""))
        observeViewModel()
    }

    override fun onDestroyView() {
        DebugLogger.d(CommonDialog.decode(""))
        viewLifecycleOwner.lifecycle.removeObserver(viewModel)
        super.onDestroyView()
    }

    private fun observeViewModel() {
        DebugLogger.d(SessionException.decode(""))
        // All observers are bound to viewLifecycleOwner, so they stop delivering once the view is
        // destroyed and are registered again with the next view.
        viewModel.ready.observe(
            viewLifecycleOwner,
            FunctionObserverAdapter(ReadyStateHandler(this))
        )
        viewModel.error.observe(
            viewLifecycleOwner,
            FunctionObserverAdapter(LoadingStateHandler(this))
        )
        viewModel.plugin.observe(
            viewLifecycleOwner,
            FunctionObserverAdapter(FragmentCallbackLambda(this)),
        )
        // Any error message is shown in a dialog whose only button exits the app.
        viewModel.errorMessage.observe(
            viewLifecycleOwner, FunctionObserverAdapter(
                { newMessage ->
                    showMessageDialog(newMessage)
                }),
        )
        viewModel.updateAvailableSource.observe(
            viewLifecycleOwner,
            FunctionObserverAdapter(SplashRouteOnFlagLambda(this))
        )
        viewModel.offlineFlagSource.observe(
            viewLifecycleOwner,
            FunctionObserverAdapter(NetworkErrorLambda(this))
        )

        viewModel.scannerInstalled.observe(
            viewLifecycleOwner,
            FunctionObserverAdapter(FailureStateHandler(this))
        )
    }

    private fun showMessageDialog(newMessage: String) {
        DebugLogger.i(SessionException.decode("") + newMessage)
        val dialog = CommonDialog(requireContext()).apply {
            this.setMessage(newMessage)
            setPositiveButton(R.string.btn_ok) {
                exitApp()
            }
        }
        dialog.show()
    }

    /**
     * These internal aliases are the entry points the handler objects use. startVersionFlow
     * restarts the check in the view model, and the others map to the dialogs and navigation
     * methods below.
     */
    internal fun startVersionFlow() = viewModel.startCheck()
    internal fun displayUpdatePrompt() = showNewVersionDialog()
    internal fun navigateNext() = navigateToNext()
    internal fun showNetworkError() = showNetworkErrorDialog()
    internal fun openWebScreen() = showWebScreen()
    internal fun openPermissionScreen() = showPermissionScreen()

    /**
     * 업데이트 필요 dialog 표시
     */
    internal fun showNewVersionDialog() {
        DebugLogger.d(SessionException.decode(""))
        try {
            CommonDialog(requireContext()).apply {
                this.setMessage(R.string.alert_app_new_version)
                this.setKeepOpenOnClick(true)
                setPositiveButton(R.string.btn_update) {
                    DeviceUtils.openAppDetails(this@SplashFragment.requireContext())
                }
                setNegativeButton(R.string.btn_cancel) {
                    navigateToNext()
                }
                this.show()
            }
        } catch (e: IllegalArgumentException) {
            CrashReporter.reportException(SessionException.decode(""), CommonDialog.decode(""), e)
            navigateToNext()
        }
    }

    /**
     * 네트워크 에러시 노출되는 안내 다이얼로그
     */
    internal fun showNetworkErrorDialog() {
        DebugLogger.d(SessionException.decode(""))
        val msgRes = R.string.alert_network_fail
        CommonDialog(requireContext()).apply {
            setMessage(msgRes)
            setPositiveButton(R.string.btn_ok) {
                exitApp()
            }
            show()
        }
    }

    /**
     * 다음 화면으로 이동
     */
    private fun navigateToNext() {
        DebugLogger.d(CommonDialog.decode(""))
        // Both arguments are separate SplashRouteLambda instances over this fragment, so whichever
        // branch DeviceUtils runs, routing goes through the same handler type.
        DeviceUtils.runOnVersionChange(SplashRouteLambda(this), SplashRouteLambda(this))
    }

    /**
     * 권한 화면으로 이동
     */
    private fun showPermissionScreen() {
        DebugLogger.d(SessionException.decode(""))
        // The navigation runs in lifecycleScope, so the coroutine is cancelled if the fragment is
        // destroyed before it completes.
        lifecycleScope.launch {
            showPermissionScreenOnResume(this@SplashFragment)
        }
    }

    private fun showWebScreen() {
        DebugLogger.d(CommonDialog.decode(""))
        // Launched the same way as the permission route, in lifecycleScope.
        lifecycleScope.launch {
            showWebScreenOnResume(this@SplashFragment)
        }
    }
}
