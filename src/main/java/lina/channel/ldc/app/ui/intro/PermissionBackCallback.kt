/*
 * Back callback enabled from creation; each press goes to the hosting MainActivity's exit handler.
 */
package lina.channel.ldc.app.ui.intro

import androidx.activity.OnBackPressedCallback
import lina.channel.ldc.app.ui.MainActivity

class PermissionBackCallback(private val fragment: PermissionFragment) : OnBackPressedCallback(true) {
  override fun handleOnBackPressed() {
    (fragment.activity as MainActivity).onBackPressedExit()
  }
}
