/*
 * Passes the loading flag to DebugLogger, then when true shows the new-version dialog and posts
 * false to the view model's ready value.
 */
package lina.channel.ldc.app.ui.intro

import unnamed.AppIronAuthenticator
import unnamed.DebugLogger

class LoadingStateHandler(private val fragment: SplashFragment) : (Boolean) -> Unit {
  override fun invoke(isLoading: Boolean) {
    onLoadingChanged(isLoading)
  }

  private fun onLoadingChanged(loading: Boolean) {
    DebugLogger.validateString(AppIronAuthenticator.decryptString("") + loading)
    if (loading) {
      fragment.showNewVersionDialog()
      fragment.viewModel.ready.postValue(false)
    }
  }
}
