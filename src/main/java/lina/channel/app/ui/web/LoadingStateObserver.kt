package lina.channel.app.ui.web

import lina.channel.ldc.app.manager.SessionException

internal class LoadingStateObserver(private val fragment: WebFragment) : (Boolean) -> Unit {

    override fun invoke(isLoading: Boolean) {

        handleLoadingState(isLoading)
    }

    fun handleLoadingState(isLoading: Boolean) {
        fragment.setIntentConsumed(isLoading)

        if (isLoading) {
            fragment.getProgressHelperOf().dismiss()
            fragment.showErrorOf(SessionException.decodeString(""))
            fragment.getWebViewOf().stopLoading()
        }
    }
}
