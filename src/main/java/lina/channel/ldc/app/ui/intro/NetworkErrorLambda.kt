/*
 * A Boolean callback that calls showNetworkError on the fragment only for true; false does
 * nothing.
 */
package lina.channel.ldc.app.ui.intro

internal class NetworkErrorLambda(private val fragment: SplashFragment) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (value) {
            fragment.showNetworkError()
        }
    }
}
