/*
 * Back callback created disabled; its handler ignores any press.
 */
package lina.channel.ldc.app.ui.intro

import androidx.activity.OnBackPressedCallback

class DisabledBackCallback : OnBackPressedCallback(false) {
  override fun handleOnBackPressed() = Unit
}
