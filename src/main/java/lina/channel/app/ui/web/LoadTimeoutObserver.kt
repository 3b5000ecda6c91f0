/*
 * Reacts to the web screen's load-timeout flag. Every value is stored on the fragment, and a true
 * value also dismisses the progress indicator, shows an error dialog and stops the page load.
 */
package lina.channel.app.ui.web

import lina.channel.ldc.app.manager.SessionException

internal class LoadTimeoutObserver(private val fragment: WebFragment) : (Boolean) -> Unit {

    override fun invoke(timedOut: Boolean) {

        handleLoadTimeout(timedOut)
    }

    fun handleLoadTimeout(timedOut: Boolean) {
        fragment.intentConsumed = timedOut

        if (timedOut) {
            fragment.progressHelper.dismiss()
            fragment.showErrorDialog(SessionException.decodeString(""))
            fragment.webView.stopLoading()
        }
    }
}
