/*
 * Shows the update prompt when given true, and otherwise moves the splash fragment on to its next
 * step.
 */
package lina.channel.ldc.app.ui.intro

internal class SplashRouteOnFlagLambda(private val fragment: SplashFragment) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (value) {
            fragment.displayUpdatePrompt()
        } else {
            fragment.navigateNext()
        }
    }
}
