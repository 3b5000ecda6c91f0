package lina.channel.ldc.app.plugin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import lina.channel.ldc.app.permission.PermissionCallback
import unnamed.CommonDialog

/** Permission callback specialised for certification flows. */
class PermissionGrantCallback(
        /** Selects which plugin action runs once permissions are granted. */
        private val mode: Int,
        /** Parent plugin instance used for callbacks. */
        private val plugin: lina.channel.ldc.app.plugin.CertPlugin,
        /** Callback identifier used when responding to the WebView. */
        private val callbackId: String,
) : PermissionCallback {
    /** Continues the certification flow after permissions are granted. */
    override fun onGranted() {
        when (mode) {
            0 -> plugin.loadCertList()
            1 -> plugin.deleteCertificate()
        }
    }

    /**
     * Notifies the web layer that one or more permissions were denied.
     *
     * @param permissions Permissions that were denied by the user.
     */
    override fun onDenied(permissions: Array<String>) {
        val jsonArray = JsonArray()
        permissions.forEach { jsonArray.add(it) }

        val jsonObject = JsonObject().apply {
            add(CommonDialog.decodeString(""), jsonArray)
        }

        plugin.evaluateCallback(callbackId, jsonObject)
    }
}
