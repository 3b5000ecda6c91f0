/*
 * Receives a permission request's outcome: either all granted, or the denied names.
 */
package lina.channel.ldc.app.permission

interface PermissionCallback {
    fun onGranted()
    fun onDenied(permissions: Array<String>)
}
