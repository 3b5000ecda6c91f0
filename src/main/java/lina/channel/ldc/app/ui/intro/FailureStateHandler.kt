package lina.channel.ldc.app.ui.intro

import lina.channel.ldc.app.ui.PluginViewModel

class FailureStateHandler(private val fragment: SplashFragment) : (Boolean) -> Unit {
  override fun invoke(installed: Boolean) {
    onResultReceived(installed)
  }

  private fun onResultReceived(installed: Boolean) {
    if (!installed) {
      val vm = fragment.viewModel as PluginViewModel
      fragment.showInstallDialog(vm)
    }
  }
}
