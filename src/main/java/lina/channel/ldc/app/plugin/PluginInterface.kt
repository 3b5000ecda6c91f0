/*
 * Abstract base that each plugin extends to receive host lifecycle events: creation (which may
 * throw RSKSWException), attachment, destruction, back presses answered with a Boolean, and
 * activity results with their code and data.
 */
package lina.channel.ldc.app.plugin

import android.content.Intent
import android.webkit.WebView
import com.dalleria.ksw.RSKSWException
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.core.AbstractInterface

abstract class PluginInterface(callerActivity: AbstractActivity, webView: WebView) : AbstractInterface(callerActivity, webView) {
    @Throws(RSKSWException::class)
    abstract fun onPluginCreate(activity: AbstractActivity)
    abstract fun onPluginAdd()
    abstract fun onPluginDestroy()
    abstract fun onPluginBackPressed(): Boolean
    abstract fun onPluginActivityResult(resultCode: Int, data: Intent?)
}
