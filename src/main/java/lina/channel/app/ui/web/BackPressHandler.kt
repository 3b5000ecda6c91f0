/*
 * Routes each system back press to the fragment's handleBack; the callback starts enabled.
 */
package lina.channel.app.ui.web

import androidx.activity.OnBackPressedCallback

class BackPressHandler internal constructor(private val fragment: WebFragment) : OnBackPressedCallback(
    /*enabled = */ true
) {

    override fun handleOnBackPressed() {

        fragment.handleBack()
    }
}
