package lina.channel.app.ui.web

import lina.channel.ldc.app.manager.SessionException

internal class LoadTimeoutObserver(private val fragment: WebFragment) : (Boolean) -> Unit {

    override fun invoke(timedOut: Boolean) {

        handleLoadTimeout(timedOut)
    }

    fun handleLoadTimeout(timedOut: Boolean) {
        fragment.setIntentConsumed(timedOut)

        if (timedOut) {
            fragment.getProgressHelperOf().dismiss()
            fragment.showErrorOf(SessionException.decodeString(""))
            fragment.getWebViewOf().stopLoading()
        }
    }
}
