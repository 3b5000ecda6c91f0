/*
 * Starts the view model's check when the ready flag is true; false is ignored.
 */
package lina.channel.ldc.app.ui.intro

class ReadyStateHandler(private val fragment: SplashFragment) : (Boolean) -> Unit {
  override fun invoke(ready: Boolean) {
    onReady(ready)
  }

  private fun onReady(ready: Boolean) {
    if (ready) {
      fragment.viewModel.startCheck()
    }
  }
}
