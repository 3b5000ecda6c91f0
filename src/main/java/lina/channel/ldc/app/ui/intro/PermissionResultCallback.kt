/*
 * Routes a permission result to the fragment: a grant continues permission processing, and any
 * denial opens the settings dialog.
 */
package lina.channel.ldc.app.ui.intro

import lina.channel.ldc.app.permission.PermissionCallback

class PermissionResultCallback internal constructor(
    private val fragment: PermissionFragment
) : PermissionCallback {

    override fun onGranted() {
        fragment.processPermissions()
    }

    override fun onDenied(permissions: Array<String>) {
        fragment.showSettingsDialog()
    }
}
