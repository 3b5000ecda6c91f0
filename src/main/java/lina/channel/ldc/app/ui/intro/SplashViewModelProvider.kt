/*
 * Gets a fragment-scoped SplashViewModel via an AndroidViewModelFactory on the application
 * instance, so repeated calls in one fragment return the same instance.
 */
package lina.channel.ldc.app.ui.intro

import androidx.lifecycle.ViewModelProvider
import lina.channel.ldc.app.LinaApplication

class SplashViewModelProvider(private val fragment: SplashFragment) : () -> SplashViewModel {
  override fun invoke(): SplashViewModel {
    return ViewModelProvider(
      fragment,
      ViewModelProvider.AndroidViewModelFactory(LinaApplication.getInstance())
    )[SplashViewModel::class.java]
  }
}
