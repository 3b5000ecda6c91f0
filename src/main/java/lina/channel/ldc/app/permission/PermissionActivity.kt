/*
 * Asks the user for runtime permissions and reports the outcome through a PermissionCallback.
 * requestPermissions stores the array and callback, then launches the system request, whose result
 * is split into granted and denied entries. openAppSettings starts a settings intent, and if it
 * returns RESULT_CANCELED while the flag is set, the stored permissions are requested again, so
 * requestPermissions must have run first.
 */
package lina.channel.ldc.app.permission

import android.content.Intent
import android.net.Uri

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.tms.sdk.push.NotificationClickAppCompatActivity

import lina.channel.ldc.app.manager.WriteException

import unnamed.DebugLogger
import unnamed.DelayedTimer

open class PermissionActivity : NotificationClickAppCompatActivity() {

    private lateinit var pendingPermissions: Array<String>
    private lateinit var callback: PermissionCallback

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * AndroidX requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            DebugLogger.checkDebugText(DelayedTimer.decodeString(""))
            // For example, {A=true, B=false} gives denied [B], so onDenied receives only B, while
            // an all-true map calls onGranted.
            val denied = results.filter { !it.value }.keys.toList()
            if (denied.isEmpty()) callback.onGranted() else callback.onDenied(denied.toTypedArray())
        }

    // Requests the pending permissions again after returning from the settings screen
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            DebugLogger.validateMessage("${WriteException.decodeString("")}$settingsOpened")
            if (!settingsOpened) return@registerForActivityResult
            if (it.resultCode == RESULT_CANCELED) {
                permissionLauncher.launch(pendingPermissions)
            }
        }

    private var settingsOpened = false

    fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        DebugLogger.validateMessage("${WriteException.decodeString("")}$permissions")
        pendingPermissions = permissions
        this.callback = callback
        // An empty array skips the system dialog and reports success at once.
        if (permissions.isEmpty()) callback.onGranted() else permissionLauncher.launch(permissions)
    }

    fun hasPermissions(permissions: Array<String>): Boolean {
        DebugLogger.validateMessage("${WriteException.decodeString("")}$permissions")
        return permissions.all {
            // Any result other than PERMISSION_DENIED counts as held, and an empty array yields
            // true.
            ContextCompat.checkSelfPermission(this, it) !=
                android.content.pm.PackageManager.PERMISSION_DENIED
        }
    }

    fun openAppSettings(openSettings: Boolean) {
        DebugLogger.validateMessage("${WriteException.decodeString("")}$openSettings")
        settingsOpened = openSettings
        settingsLauncher.launch(Intent(DelayedTimer.decodeString("")).apply {
            data = Uri.parse("${WriteException.decodeString("")}$packageName")
        })
    }
}
