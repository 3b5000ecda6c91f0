/*
 * Suspends the calling coroutine until the fragment is destroyed, because repeatOnLifecycle only
 * returns then. Every resume commits a new WebFragment into the parent FragmentManager, tagged
 * with the string from CommonDialog.decodeString.
 */
package lina.channel.ldc.app.ui.intro

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import lina.channel.ldc.app.R
import lina.channel.app.ui.web.WebFragment
import unnamed.CommonDialog

// Each time the fragment is resumed, swap the splash screen for the web screen
suspend fun showWebScreenOnResume(fragment: SplashFragment) {
  fragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
    fragment.parentFragmentManager.beginTransaction()
      .replace(
        R.id.fragment_container,
        WebFragment(),
        CommonDialog.decodeString("")
      )
      .commit()
  }
}
