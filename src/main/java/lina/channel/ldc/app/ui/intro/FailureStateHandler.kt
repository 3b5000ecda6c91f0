/*
 * Takes an install result for the splash fragment and shows the install dialog only when false.
 */
package lina.channel.ldc.app.ui.intro

class FailureStateHandler(private val fragment: SplashFragment) : (Boolean) -> Unit {
  override fun invoke(installed: Boolean) {
    onResultReceived(installed)
  }

  private fun onResultReceived(installed: Boolean) {
    if (!installed) {
      fragment.showInstallDialog(fragment.viewModel)
    }
  }
}
