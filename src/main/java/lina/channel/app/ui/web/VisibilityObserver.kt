package lina.channel.app.ui.web

// Malware found while the web screen is shown: tell the user and close.
internal class VisibilityObserver(private val fragment: WebFragment) : (Boolean) -> Unit {
    override fun invoke(detected: Boolean) {
        if (detected) fragment.showMalwareDialog()
    }
}
