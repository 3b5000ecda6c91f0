/*
 * Forwards permission results to GpsPlugin: a grant calls onLocationPermissionGranted, and a
 * denial calls onLocationPermissionDenied, ignoring which permissions were denied.
 */
package lina.channel.ldc.app.plugin

import lina.channel.ldc.app.permission.PermissionCallback

class GpsPermissionCallback(private val gpsPlugin: GpsPlugin) : PermissionCallback {
    override fun onGranted() {
        gpsPlugin.onLocationPermissionGranted()
    }

    override fun onDenied(permissions: Array<String>) {
        gpsPlugin.onLocationPermissionDenied()
    }
}
