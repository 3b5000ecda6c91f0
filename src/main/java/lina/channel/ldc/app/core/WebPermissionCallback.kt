/*
 * Routes permission results back to a FileChooserChromeClient. A grant opens the chooser through
 * dispatchChooser. A denial clears the fragment's loading state and delivers null for both result
 * values.
 */
package lina.channel.ldc.app.core

import lina.channel.ldc.app.permission.PermissionCallback
import lina.channel.ldc.app.manager.ReadException

import unnamed.DebugLogger
import unnamed.LoadingDialog

/**
 * PermissionCallback 구현체 - 권한 요청 결과를 처리한다
 */
class WebPermissionCallback(private val owner: FileChooserChromeClient): PermissionCallback {
    override fun onGranted() {
        DebugLogger.checkDebugText(LoadingDialog.decode(""))
        FileChooserChromeClient.dispatchChooser(owner) }

    override fun onDenied(permissions: Array<String>) {
        DebugLogger.checkDebugText(ReadException.decode(""))
        FileChooserChromeClient.getFragment(owner).setLoading(false)
        FileChooserChromeClient.deliverResult(owner, null, null) }
}
