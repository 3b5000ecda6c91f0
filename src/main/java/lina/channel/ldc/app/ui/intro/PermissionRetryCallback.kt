/*
 * Moves the fragment on to the push dialog whether the permission request is granted or denied.
 */
package lina.channel.ldc.app.ui.intro

import lina.channel.ldc.app.permission.PermissionCallback

class PermissionRetryCallback internal constructor(
    private val fragment: PermissionFragment
) : PermissionCallback {

    override fun onGranted() {
        fragment.showPushDialog()
    }

    override fun onDenied(permissions: Array<String>) {
        fragment.showPushDialog()
    }
}
