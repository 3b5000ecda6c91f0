/*
 * Runs the splash fragment's version flow when invoked with true, and does nothing on false.
 */
package lina.channel.ldc.app.ui.intro

internal class FragmentCallbackLambda(private val fragment: SplashFragment) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (value) {
            fragment.startVersionFlow()
        }
    }
}
