/*
 * Holds process-wide constants and lookups in a companion object: fixed keys and limits, a mutable
 * debug flag, a map of plugin class names, and permission arrays chosen by SDK level. The map and
 * arrays are built once, when the companion is first initialized, so the Build.VERSION checks run
 * once per process and each getter returns the same instance every time.
 */
package lina.channel.ldc.app

import android.os.Build
import unnamed.AppIronAuthenticator
import unnamed.DelayedTimer

class AppSettings {
    companion object {
        /**
         * Returns the companion itself, so AppSettings.instance.MAX_RETRY and
         * AppSettings.MAX_RETRY reach the same member.
         */
        val instance: Companion get() = this
        const val PUBKEY_KEY = "fido_personal_pubkey"
        const val appVersionCode = 10500
        const val MAX_RETRY = 10

        /**
         * Starts false and is not synchronized; AbstractActivity.onWindowFocusChanged reads it to
         * decide whether FLAG_SECURE is set when focus is lost.
         */
        private var debugEnabled = false

        const val CUSTOM_TYPE = "custom"
        const val HYBRID_TYPE = "hybrid"

        const val VESTFIN_TYPE = "vestfin"

        fun setDebugEnabled(enabled: Boolean) {
            debugEnabled = enabled
        }

        fun isDebugEnabled(): Boolean = debugEnabled

        /**
         * Keys are seven fully qualified plugin class names. Each value comes from
         * DelayedTimer.decodeString or AppIronAuthenticator.decryptString during companion
         * initialization, so an exception there surfaces as ExceptionInInitializerError on the
         * first access to any AppSettings member.
         */
        private val PLUGIN_CLASSES = mapOf(
            "lina.channel.ldc.app.plugin.AppIronPlugin" to DelayedTimer.decodeString(""),
            "lina.channel.ldc.app.plugin.CertPlugin" to AppIronAuthenticator.decryptString(""),
            "lina.channel.ldc.app.plugin.FidoPlugin" to DelayedTimer.decodeString(""),
            "lina.channel.ldc.app.plugin.KeypadPlugin" to AppIronAuthenticator.decryptString(""),
            "lina.channel.ldc.app.plugin.PushPlugin" to DelayedTimer.decodeString(""),
            "lina.channel.ldc.app.plugin.PagePlugin" to AppIronAuthenticator.decryptString(""),
            "lina.channel.ldc.app.plugin.GpsPlugin" to DelayedTimer.decodeString(""),
        )

        fun getPluginClasses(): Map<String, String> = PLUGIN_CLASSES

        /**
         * TIRAMISU is API 33; the array holds exactly one entry on either branch.
         */
        private val NOTIFICATION_PERMISSIONS: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(AppIronAuthenticator.decryptString(""))
            } else {
                arrayOf(DelayedTimer.decodeString(""))
            }

        fun getNotificationPermissions(): Array<String> = NOTIFICATION_PERMISSIONS

        /**
         * Holds four entries on API 33 and above, and three below it.
         */
        private val STORAGE_PERMISSIONS: Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    AppIronAuthenticator.decryptString(""),
                    DelayedTimer.decodeString(""),
                    AppIronAuthenticator.decryptString(""),
                    DelayedTimer.decodeString(""),
                )
            } else {
                arrayOf(
                    AppIronAuthenticator.decryptString(""),
                    DelayedTimer.decodeString(""),
                    AppIronAuthenticator.decryptString(""),
                )
            }

        fun getStoragePermissions(): Array<String> = STORAGE_PERMISSIONS
    }
}
