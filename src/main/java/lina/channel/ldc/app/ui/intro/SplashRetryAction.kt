/*
 * Zero-argument action that makes the splash fragment show its network error dialog.
 */
package lina.channel.ldc.app.ui.intro

class SplashRetryAction(private val fragment: SplashFragment) : () -> Unit {
  override fun invoke() {
    fragment.showNetworkErrorDialog()
  }
}
