package lina.channel.ldc.app.ui.intro

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import lina.channel.ldc.app.LinaApplication

class SplashViewModelProvider(private val fragment: SplashFragment) : () -> SplashViewModel {
  override fun invoke(): SplashViewModel {
    return ViewModelProvider(
      fragment,
      ViewModelProvider.AndroidViewModelFactory(LinaApplication.getInstance() as Application)
    )[SplashViewModel::class.java]
  }
}
