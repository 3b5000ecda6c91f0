package lina.channel.ldc.app.ui.intro

// Goes on from the splash: to the permission screen or, once it is done, to the web screen.
class SplashProceedAction(private val fragment: SplashFragment) : () -> Unit {
  override fun invoke() {
    SplashRouteLambda(fragment)()
  }
}
