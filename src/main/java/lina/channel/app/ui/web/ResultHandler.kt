/*
 * Shows the install dialog for the fragment's view model when the result is false; a true result
 * does nothing.
 */
package lina.channel.app.ui.web

internal class ResultHandler(private val fragment: WebFragment) : (Boolean) -> Unit {

    override fun invoke(isSuccess: Boolean) {

        handleResult(isSuccess)
    }

    fun handleResult(isSuccess: Boolean) {
        if (!isSuccess) {
            fragment.showInstallDialog(fragment.webViewModel)
        }
    }
}
