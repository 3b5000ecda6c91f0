/*
 * When invoked, opens the web screen if the plugin preference mark is set, and otherwise opens the
 * permission screen.
 */
package lina.channel.ldc.app.ui.intro

import lina.channel.ldc.app.manager.PluginPrefs

internal class SplashRouteLambda(private val fragment: SplashFragment) : () -> Unit {
    override fun invoke() {
        if (PluginPrefs.isMarkedSet()) {
            fragment.openWebScreen()
        } else {
            fragment.openPermissionScreen()
        }
    }
}
