/*
 * Observes a boolean signal: only true acts, and false is ignored.
 */
package lina.channel.app.ui.web

// A remote-control threat found while the web screen is shown: tell the user and close.
internal class RemoteControlObserver(private val fragment: WebFragment) : (Boolean) -> Unit {
    override fun invoke(detected: Boolean) {
        if (detected) fragment.showRemoteDialog()
    }
}
