package lina.channel.app.ui.web

import lina.channel.ldc.app.ui.PluginViewModel

internal class ResultHandler(private val fragment: WebFragment) : (Boolean) -> Unit {

    override fun invoke(isSuccess: Boolean) {

        handleResult(isSuccess)
    }

    fun handleResult(isSuccess: Boolean) {
        if (!isSuccess) {
            fragment.showInstallDialog(fragment.getWebViewModelOf() as PluginViewModel)
        }
    }
}
