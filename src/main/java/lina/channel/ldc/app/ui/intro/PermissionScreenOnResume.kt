/*
 * Suspends until the fragment is destroyed, and each time it reaches RESUMED commits a new
 * PermissionFragment into fragment_container under the decoded tag.
 */
package lina.channel.ldc.app.ui.intro

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import lina.channel.ldc.app.R
import lina.channel.ldc.app.manager.TokenException

internal suspend fun showPermissionScreenOnResume(fragment: SplashFragment) {
    fragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        val tx = fragment.parentFragmentManager
            .beginTransaction()
        tx.replace(R.id.fragment_container, PermissionFragment(), TokenException.decode(""))
        tx.commit()
    }
}
